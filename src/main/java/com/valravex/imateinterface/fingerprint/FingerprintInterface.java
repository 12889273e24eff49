/*
 * Declares the operations each fingerprint driver supplies: power control, version, capture,
 * templates, comparison, database update and cancel. Fingerprint uses only powerOn, getVersion,
 * takeFingerprintFeature, setDataType and cancel.
 */
package com.valravex.imateinterface.fingerprint;

/**
 * 指纹模块驱动的公共接口
 */
public interface FingerprintInterface {
	public byte[] getFingerImage() throws Exception;
	public String GenerateFingerTemplate() throws Exception;
	public void cancel();
	public String fingerExpInfo() throws Exception;
	public void powerOn() throws Exception;
	public void powerOff() throws Exception;
	public String getVersion() throws Exception;
	public String takeFingerprintFeature() throws Exception;
	public void setBaund(long baund);
	public void setDataType(int type);
	public void powerOnThroughout(long CustomBaund) throws Exception;
	public int VerifyFingerPrint(byte[] featureData1, byte[] featureData2) throws Exception;
	public void UpdateFingerPrintDB(byte[] db) throws Exception;
	public boolean VerifyFingerPrint() throws Exception;
}
