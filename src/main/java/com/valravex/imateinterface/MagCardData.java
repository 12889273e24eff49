/*
 * Holds what swipeCard decodes from a stripe reply: both tracks, the card number taken from track
 * 2 before its first '=' or 'D', and the error text on timeout or cancel.
 */
package com.valravex.imateinterface;

/**
 * 磁条卡信息：二磁道、三磁道、从二磁道取出的卡号和错误信息
 */
public class MagCardData {
    private String track2String;
    private String track3String;
    private String cardNoString;
    private String errorString;

    public String getTrack2String() { return track2String; }
    public void setTrack2String(String s) { track2String = s; }
    public String getTrack3String() { return track3String; }
    public void setTrack3String(String s) { track3String = s; }
    public String getCardNoString() { return cardNoString; }
    public void setCardNoString(String s) { cardNoString = s; }
    public String getErrorString() { return errorString; }
    public void setErrorString(String s) { errorString = s; }
}
