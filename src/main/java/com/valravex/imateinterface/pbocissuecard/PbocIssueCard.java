package com.valravex.imateinterface.pbocissuecard;

import android.os.Handler;

public class PbocIssueCard {
	public int pbocIssueInit() { throw new UnsupportedOperationException("not yet"); }
	public void setStatusHandler(Handler handler) { }
	public void setAppVer(int v) { }
	public void setKmcIndex(int v) { }
	public void setAppKeyBaseIndex(int v) { }
	public void setIssuerRsaKeyIndex(int v) { }
	public void setPanString(String s) { }
	public void setExpireDateString(String s) { }
	public void setHolderNameString(String s) { }
	public void setHolderIdType(int v) { }
	public void setHolderIdString(String s) { }
	public void setDefaultPinString(String s) { }
	public void setPanSerialNo(int v) { }
	public void setAidString(String s) { }
	public void setLabelString(String s) { }
	public void setCaIndex(int v) { }
	public void setIcRsaKeyLen(int v) { }
	public void setIcRsaE(int v) { }
	public void setCountryCode(int v) { }
	public void setCurrencyCode(int v) { }
	public void pbocIssueCard(int timeout) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
