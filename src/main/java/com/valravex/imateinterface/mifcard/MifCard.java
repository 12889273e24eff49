package com.valravex.imateinterface.mifcard;

public class MifCard {
	public String readPbocCard(int timeout) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
