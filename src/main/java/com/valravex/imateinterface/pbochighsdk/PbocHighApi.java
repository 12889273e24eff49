package com.valravex.imateinterface.pbochighsdk;

public class PbocHighApi {
	public int iHxPbocHighInitCore(String merchantId, String terminalId, String merchantName, int countryCode, int currencyCode) { throw new UnsupportedOperationException("not yet"); }
	public void vHxPbocHighSetCardReaderType(int slot) { throw new UnsupportedOperationException("not yet"); }
	public int iHxPbocHighInitTrans(String dateTime, int atc, int transType, int amount, PbocCardData cardData) { throw new UnsupportedOperationException("not yet"); }
	public int iHxPbocHighDoTrans(String script, byte[] outField55, Integer length) { throw new UnsupportedOperationException("not yet"); }
}
