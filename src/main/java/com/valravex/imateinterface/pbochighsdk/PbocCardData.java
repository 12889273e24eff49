/*
 * Holds the results of one PBOC transaction. The fields are package-private, so PbocHighApi in the
 * same package fills them. Outside callers can only read them through the getters.
 */
package com.valravex.imateinterface.pbochighsdk;

/**
 * PBOC交易得到的卡片数据：送主机的55域(TLV的十六进制串)、卡号、卡序列号、二磁道、有效期
 */
public class PbocCardData {
	String field55String;
	String cardNoString;
	String panSequenceNoString;
	String track2String;
	String expireDateString;

	public String getField55String() { return field55String; }
	public String getCardNoString() { return cardNoString; }
	public String getPanSequenceNoString() { return panSequenceNoString; }
	public String getTrack2String() { return track2String; }
	public String getExpireDateString() { return expireDateString; }
}
