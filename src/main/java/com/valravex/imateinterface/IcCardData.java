/*
 * Holds the card details readPbocRecords takes from card records, either as strings of hex digits
 * or as decoded text, plus the error text set on failure. Every field starts null. readPbocRecords
 * treats null as not yet read and stops early once five fields are set, so use a fresh object for
 * each card.
 */
package com.valravex.imateinterface;

/**
 * IC卡信息：卡号、卡序列号、持卡人姓名、持卡人证件号、有效期、二磁道和错误信息
 */
public class IcCardData {
    private String cardNoString;
    private String panSequenceNoString;
    private String holderNameString;
    private String holderIdString;
    private String expireDateString;
    private String track2String;
    private String errorString;

    public String getCardNoString() { return cardNoString; }
    public void setCardNoString(String s) { cardNoString = s; }
    public String getPanSequenceNoString() { return panSequenceNoString; }
    public void setPanSequenceNoString(String s) { panSequenceNoString = s; }
    public String getHolderNameString() { return holderNameString; }
    public void setHolderNameString(String s) { holderNameString = s; }
    public String getHolderIdString() { return holderIdString; }
    public void setHolderIdString(String s) { holderIdString = s; }
    public String getExpireDateString() { return expireDateString; }
    public void setExpireDateString(String s) { expireDateString = s; }
    public String getTrack2String() { return track2String; }
    public void setTrack2String(String s) { track2String = s; }
    public String getErrorString() { return errorString; }
    public void setErrorString(String s) { errorString = s; }
}
