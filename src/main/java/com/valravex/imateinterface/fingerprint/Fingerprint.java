package com.valravex.imateinterface.fingerprint;

public class Fingerprint {
	public void fingerprintSetModel(int model) { throw new UnsupportedOperationException("not yet"); }
	public void setDataType(int type) { throw new UnsupportedOperationException("not yet"); }
	public void powerOn() throws Exception { throw new UnsupportedOperationException("not yet"); }
	public String getVersion() throws Exception { throw new UnsupportedOperationException("not yet"); }
	public String takeFingerprintFeature() throws Exception { throw new UnsupportedOperationException("not yet"); }
	public void cancel() { throw new UnsupportedOperationException("not yet"); }
}
