/*
 * Drives a serial PIN pad through the iMate reader: each pad command is wrapped in an iMate frame
 * and exchanged with BluetoothThread.sendReceive. powerOn sends the baud rate and parity. reset,
 * downloadWorkingKey and inputPinblock build ESC-prefixed ASCII commands ending in CR LF and hand
 * them to pinpadComm, which sends the frame and then polls the reader until a status byte, a
 * complete packet or the deadline arrives. Each method that talks to the device first runs
 * deviceTest. cancel sets a volatile flag that the poll loop checks on every pass; unsupported
 * functions throw.
 */
package com.valravex.imateinterface.pinpad;

import android.os.Handler;

import com.valravex.imateinterface.BluetoothThread;

public class StartPinpad implements PinpadInterface {
	/**
	 * Volatile so a cancel() from another thread is seen by pinpadComm's poll loop; inputPinblock
	 * clears it at the start, and the loop clears it when it consumes it.
	 */
	private volatile boolean mmCancelFlag;
	/**
	 * Default rate used by powerOn() when setBaund was never called.
	 */
	private long baund = 1200;
	public StartPinpad(){
		mmCancelFlag = false;
	}
	public void setKeyMode(final int keyMode) {
	}

	public void setBaund(long baund){
		this.baund = baund;
	}

	@Override
	public void powerOn() throws Exception{
		try{
			powerOn(baund,0);
		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * The baud rate is split big-endian into two bytes, so only values up to 65535 fit; e.g. 9600
	 * gives 0x25 then 0x80. Any reply of at least one byte counts as success.
	 */
	public void powerOn(long baund,int parity) throws Exception {
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
		byte[] dataReceive = new byte[50];
		byte[] dataSend = new byte[6];
		dataSend[0] = 0x69;
		dataSend[1] = 0x00;
		dataSend[2] = 0x01;	
		dataSend[3] = (byte) (baund/256);
		dataSend[4] = (byte) (baund%256);	
		dataSend[5] = (byte) parity;
		int ret = BluetoothThread.getInstance().sendReceive(dataSend, 6, dataReceive, 1);
		if(ret<=0)
			throw new Exception("iMate通讯超时");
		// Fixed 200 ms pause before returning to the caller.
		delay(200);
	}
	@Override
	public void powerOff() throws Exception {
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
		byte[] dataReceive = new byte[50];
		byte[] dataSend = new byte[3];
		dataSend[0] = 0x69;
		dataSend[1] = 0x00;
		dataSend[2] = 0x02;
		int ret = BluetoothThread.getInstance().sendReceive(dataSend,3,dataReceive,1);
		if(ret<=0)
			throw new Exception("iMate通讯超时");
	}
	@Override
	public void pinpadSetup(String title,byte[] cmd) {
	}
	@Override
	public void cancel() {
		mmCancelFlag = true;
	}

	@Override
	public byte[] getSerialNo() throws Exception{
		throw new Exception("不支持该功能");
	}

	@Override
	public void reset(boolean flag) throws Exception{
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
		byte[] dataSend = new byte[8];
		byte[] dataReceive = null;
		int len = 8;
		int timeout = 1;
		if(!flag) {
			dataSend[0] = 27;
			dataSend[1] = 'A';
			dataSend[2] = '0';
			dataSend[3] = '0';
			dataSend[4] = '3';
			dataSend[5] = '0';
			dataSend[6] = 13;
			dataSend[7] = 10;
			len = 8;
		}else {
			dataSend[0] = 27;
			dataSend[1] = 'R';
			dataSend[2] = 13;
			dataSend[3] = 10;	
			len = 4;
			timeout = 3;
		}
		int ret;
		try{
			ret = pinpadComm(dataSend,len,dataReceive,timeout);
		}catch(Exception e){
			throw e;
		}
		if (ret != 1) {
			throw new Exception("Pinpad执行错误");
		}
	}
	@Override
	public byte[] getVersion() throws Exception{
		throw new Exception("不支持该功能");
	}

	public void inputMasterKey(int type,int len) throws Exception{
		throw new Exception("不支持该功能");
	}

	public void inputWorkingKey(boolean type3des,int masterIndex, int workingIndex)throws Exception{
		throw new Exception("不支持该功能");
	}
	@Override
	public void downloadMasterKey(int type,int index,byte[] masterKey,int len)throws Exception{
		throw new Exception("不支持该功能");
	}
	@Override
	public void updateMasterKey(int type,int index,byte[] masterKey,int len)throws Exception{
		throw new Exception("不支持此功能");
	}
	@Override
	public void downloadWorkingKey(int type,int masterIndex, int workingIndex,byte[] workingKey,int len)throws Exception{
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
		if(len != 8)
			throw new Exception("密钥长度错误1");
		byte[] dataSend = new byte[50];
		byte[] dataReceive = null;
		dataSend[0] = 27;	
		dataSend[1] = 'S';
		dataSend[2] = 0x30;	
		dataSend[3] = (byte) (0x30|0x0f&masterIndex);
		dataSend[4] = '3';
		dataSend[5] = '0';

		// each key byte is sent as two nibbles, each OR-ed with 0x30
		for(int i=0;i<8;i++) {
			// E.g. key byte 0xA5 becomes 0x3A then 0x35.
			dataSend[6+2*i] = (byte) (0x30|0x0f&(workingKey[i]>>4));
			dataSend[7+2*i] = (byte) (0x30|0x0f&workingKey[i]);
		}
		dataSend[22] = 13;
		dataSend[23] = 10;
		try{
			pinpadComm(dataSend,24,dataReceive,1);
		}catch(Exception e){
			throw e;
		}
	}
	@Override
	public byte[] inputPinblock(int type,boolean end,int keyIndex, int algorithm,String cardNumStr,int checkLen,int timeout)throws Exception{
		mmCancelFlag = false;
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
		// The copy below reads 13 characters back from the end, so a shorter card number would
		// index before the start.
		if(cardNumStr != null && cardNumStr.length() < 13)
			throw new Exception("卡号/帐号长度错误");
		byte[] dataReceive = new byte[50];
		byte[] dataSend = new byte[50];
		dataSend[0] = 27;
		dataSend[1] = 'N';
		dataSend[2] = 0x30;	
		dataSend[3] = (byte) (0x30|0x0f&checkLen);
		dataSend[4] = 13;
		dataSend[5] = 10;
		int ret;
		try{
			ret = pinpadComm(dataSend,6,null,1);
		}catch(Exception e){
			throw e;
		}
		if (ret != 1) {
			throw new Exception("Pinpad执行错误");
		}
		int dataSendLen = 6;
		if(cardNumStr != null) {
			dataSend[0] = 27;
			dataSend[1] = 'I';
			dataSend[2] = '0';
			dataSend[3] = '0';
			// 12 account digits, excluding the final check digit
			System.arraycopy(cardNumStr.getBytes(),cardNumStr.length() - 13 , dataSend, 4, 12);
			dataSend[16] = 13;
			dataSend[17] = 10;
			dataSendLen = 6 + 12;
		}else {
			dataSend[0] = 27;
			dataSend[1] = 'F';
			dataSend[2] = '0';
			dataSend[3] = '0';
			dataSend[4] = 13;
			dataSend[5] = 10;
			dataSendLen = 6;
		}
		try{
			ret = pinpadComm(dataSend,dataSendLen,dataReceive,timeout);
		}catch(Exception e){
			throw e;
		}
		// ret is the packet length in nibble characters, so 16 yields 8 decoded bytes; a
		// status-byte reply returns 1 and fails here.
		if(ret < 16) 
			throw new Exception("Pinblock长度错误");
		byte[] result = new byte[8];
		for(int i = 0; i < 8; i++)
			result[i] = dataReceive[i];
		return result;
	}
	@Override
	public byte[] inputPlainPin(int pinLenth,int timeout) throws Exception{
		return null;
	}
	@Override
	public byte[] encrypt(int type,int type2,int dataType,int algorithm, byte[] data,int len)throws Exception{
		throw new Exception("不支持该功能");
	}
	@Override
	public byte[] mac(int type,int masterIndex,int workingIndex, byte[] data, int len) throws Exception{
		throw new Exception("不支持该功能");
	}

	/**
	 * An interrupt ends the sleep early and is not re-raised.
	 */
	private void delay(long time) {
		try {
			Thread.sleep(time);
		}catch(InterruptedException e) {
			
		}
	}
	
	@Override
	public byte[] hash(int type, byte[] data, int len) throws Exception{
		throw new Exception("不支持此功能");
	}

	/**
	 * Frames dataIn as 0x69 0x00 0x03 plus a two-byte big-endian length. The first exchange waits
	 * timeOut+1. It then polls with 0x69 0x00 0x04, where reply byte 0 is the reader status (0x00
	 * is OK) and any later bytes are pad data. It returns 1 for a status-byte reply, otherwise the
	 * packet length, and throws on cancel, reader error or deadline.
	 */
	private int pinpadComm(byte[] dataIn,int lenDataIn, byte[] dataOut,int timeOut) throws Exception{
		byte[] dataReceive = new byte[600];
		byte[] dataSend = new byte[600];
		dataSend[0] = 0x69;
		dataSend[1] = 0x00;
		dataSend[2] = 0x03;
		dataSend[3] = (byte) (lenDataIn/256);
		dataSend[4] = (byte) (lenDataIn%256);
		for(int i=0;i<lenDataIn;i++)
			dataSend[i+5] = dataIn[i];
		int ret = BluetoothThread.getInstance().sendReceive(dataSend,5+lenDataIn,dataReceive,timeOut+1);
		if(ret < 1) {
			throw new Exception("iMate通讯超时");
		}
		long startTime = System.currentTimeMillis();
		// E.g. timeOut 3 gives a deadline 3100 ms after the first exchange.
		long timeOver = startTime + timeOut * 1000L + 100L;
		boolean receiveEnd = false;
		int receivePackLength = 0;
		int receiveTotalLength = 0;
		while(System.currentTimeMillis() < timeOver) {  //receive data
			if(mmCancelFlag) {
				mmCancelFlag = false;
				throw new Exception("操作取消");
			}
			dataSend[0] = 0x69;
			dataSend[1] = 0x00;
			dataSend[2] = 0x04;
			byte[] dataTmp = new byte[600];
			ret = BluetoothThread.getInstance().sendReceive(dataSend,3,dataTmp,1);
			if(ret <= 0) {
				throw new Exception("iMate通讯超时");
			}
			if(dataTmp[0] != 0x00) {
				throw new Exception("iMate处理失败");
			}
			// Only the status byte arrived, meaning no pad data yet, so poll again.
			if(ret <= 1) continue;
			// single-byte status reply (0xAA / 0x55)
			if((0 == receiveTotalLength && 0xaa == (dataTmp[1]&0xff)) ||
					(0x55 == (dataTmp[1]&0xff))){
				if(dataOut != null) {
					dataOut[0] = dataTmp[1];
				}
				return 1;
			}
			// Copies one byte past the payload, but the next chunk overwrites it because the total
			// advances only by ret-1.
			for(int i=0;i<ret;i++) {
				dataReceive[i+receiveTotalLength] = dataTmp[i+1];
			}
			receiveTotalLength += ret - 1;
			// A packet needs the marker 0x02 and two length nibbles, e.g. 0x31 0x30 gives 16. It
			// is complete once total bytes reach length+4, e.g. 20 for a length of 16.
			if(receiveTotalLength < 3) continue;
			if(dataReceive[0] != 0x02) continue;
			receivePackLength = 16*(0x0f&dataReceive[1]) + (0x0f&dataReceive[2]);
			if(receivePackLength + 4 <= receiveTotalLength) {
				receiveEnd = true;
				break;
			}
		}
		if(receiveEnd) {
			if(receivePackLength >0 && dataOut != null) {
				// Pairs of characters from index 3 become one byte from their low nibbles, e.g.
				// 0x33, 0x3A gives 0x3A.
				for(int i=0;i<receivePackLength/2;i++) {
					dataOut[i] = (byte) ((0x0f &dataReceive[3+2*i])<<4);
					dataOut[i] += (byte) (0x0f &dataReceive[4+2*i]);
				}
			}
			return receivePackLength;
		}else {
			// The deadline passed before a complete packet arrived.
			throw new Exception("通讯超时");
		}
	}
		
	/**
	 * Checks run in order: the BluetoothThread singleton exists, it is not busy, and it is
	 * connected.
	 */
	private void deviceTest() throws Exception{
		if(BluetoothThread.getInstance() == null) {
			throw new Exception("BluetoothThread未创建");
		}
		if(BluetoothThread.getInstance().deviceIsWorking()) {
			throw new Exception("设备忙");
		}
		if(!BluetoothThread.getInstance().deviceIsConnecting()) {
			throw new Exception("设备没有连接");
		}		
	}

	/**
	 * No-op: this pad reports no key presses.
	 */
	public void setKeyPressLisenner(Handler h){
	}
	@Override
	public void downloadMacKey(int type, int masterIndex,int workingIndex, byte[] data, int len)
			throws Exception {
		throw new Exception("不支持此功能");		
	}

	@Override
	public String getPinPlain(String cardNum,byte[] pinEncrypBlock,byte[] grepData) throws Exception{
		throw new Exception("不支持此功能");
	}
}
