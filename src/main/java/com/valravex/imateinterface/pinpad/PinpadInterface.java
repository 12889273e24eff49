/*
 * Declares the operations a PIN pad driver offers: baud and key-mode settings, power on and off,
 * master, working and MAC key loading, PIN block entry, encryption, MAC and hash, serial number
 * and version queries, cancellation and a key-press listener. Most methods declare throws
 * Exception, so a device or protocol failure reaches the caller as an exception and not as a
 * return code.
 */
package com.valravex.imateinterface.pinpad;

import android.os.Handler;

public interface PinpadInterface {
	public void setKeyMode(final int keyMode);
	public void setBaund(long baund);
	public void powerOn() throws Exception;
	public void powerOff() throws Exception;
	public void pinpadSetup(String title,byte[] cmd);
	public void cancel();
	public byte[] getSerialNo() throws Exception;
	public void reset(boolean flag) throws Exception;
	public byte[] getVersion() throws Exception;
	public void downloadMasterKey(int type,int index,byte[] masterKey,int len) throws Exception;
	public void updateMasterKey(int type,int index,byte[] masterKey,int len) throws Exception;
	public void downloadWorkingKey(int type,int masterIndex, int workingIndex,byte[] workingKey,int len) throws Exception;
	/**
	 * In the implementations here, a null pan is allowed, but a non-null pan shorter than 13
	 * characters is rejected before the pad is asked for a PIN.
	 */
	public byte[] inputPinblock(int type,boolean end,int keyIndex, int algorithm,String pan,int len,int timeout) throws Exception;
	public byte[] inputPlainPin(int pinLenth,int timeout) throws Exception;
	public byte[] encrypt(int type,int type2,int dataType,int algorithm, byte[] data,int len)throws Exception;
	public byte[] mac(int type,int masterIndex,int workingIndex, byte[] data, int len) throws Exception;
	public void downloadMacKey(int type,int masterIndex,int workingIndex, byte[] data, int len) throws Exception;
	public byte[] hash(int type, byte[] data, int len) throws Exception;
	public String getPinPlain(String cardNum,byte[] pinEncrypBlock,byte[] grepData) throws Exception;
	public void setKeyPressLisenner(Handler h);
}
