package com.valravex.imateinterface.pinpad;

public class Pinpad {
	public void setPinpadModel(int model) { throw new UnsupportedOperationException("not yet"); }
	public void powerOn() throws Exception { throw new UnsupportedOperationException("not yet"); }
	public void powerOff() throws Exception { throw new UnsupportedOperationException("not yet"); }
	public void cancel() { throw new UnsupportedOperationException("not yet"); }
	public byte[] getSerialNo() throws Exception { throw new UnsupportedOperationException("not yet"); }
	public void downloadMasterKey(int type, int index, byte[] masterKey, int len) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public void updateMasterKey(int type, int index, byte[] masterKey, int len) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public void downloadWorkingKey(int type, int masterIndex, int workingIndex, byte[] workingKey, int len) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public void downloadMacKey(int type, int masterIndex, int workingIndex, byte[] data, int len) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public byte[] inputPinblock(int type, boolean end, int keyIndex, int algorithm, String pan, int len, int timeout) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public byte[] inputPlainPin(int pinLength, int timeout) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public byte[] mac(int type, int masterIndex, int workingIndex, byte[] data, int len) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public byte[] encrypt(int type, int type2, int dataType, int algorithm, byte[] data, int len) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
