/*
 * Drives a Bluetooth PIN pad through the RequestPos SDK object, whose results land in fields of a
 * shared CallBackPos. Each operation first runs deviceTest, clears the relevant CallBackPos field,
 * calls the SDK and reads the field straight afterwards. Success therefore depends on the SDK
 * having filled that field before its call returns. The SDK object and callback are static and set
 * up only by the first instance constructed. powerOn connects to the first paired device whose
 * name matches.
 */
package com.valravex.imateinterface.pinpad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.valravex.imateinterface.BluetoothThread;
import com.valravex.imateinterface.UtilTools;
import com.whty.huaxinsmart.api.IRequestPosInterface;
import com.whty.huaxinsmart.impl.RequestPos;

import java.util.Set;

public class TYPinpad implements PinpadInterface {
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice currentDevice;
	private boolean mIsConnected = false;
	private boolean mIsWorking = false;
	/**
	 * Static, so every instance shares one SDK object and one connection.
	 */
	private static IRequestPosInterface posInstance;
	private static CallBackPos callBackPos;
	/**
	 * Set by the first constructor. Later instances skip setup and reuse the static SDK and
	 * callback. Setup needs BluetoothThread.getInstance() to be non-null for its context.
	 */
	private static TYPinpad TIANYU_OBJECT = null;
	
	public TYPinpad(){
		if(TIANYU_OBJECT == null) {
			callBackPos = new CallBackPos();
			posInstance = new RequestPos(BluetoothThread.getInstance().mContext, callBackPos);
			posInstance.initDevice("BlueToothDevice");
			TIANYU_OBJECT = this;
		}
	}
	@Override
	public void setKeyMode(int keyMode) {
	}

	@Override
	public void setBaund(long baund) {
	}

	@Override
	public void powerOn() throws Exception{
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}		
		// An existing SDK connection makes this a no-op, skipping the search.
		if(posInstance.isConnected()) return;
		mIsConnected = false;
		currentDevice = TYbluetoothSearch();
		if(currentDevice == null){
			throw new Exception("TY bluetooth didn't pair");
		}
		// Cleared first so a success left by an earlier attempt is not read as this one.
		callBackPos.onConnectedDeviceResultIsSuccess = false;
		posInstance.connectDevice(currentDevice.getAddress());
		if(callBackPos.onConnectedDeviceResultIsSuccess) {
			mIsConnected = true;
		}else {
			throw  new Exception("连接TY密码键盘失败");
		}
		return;
	}

	@Override
	public void powerOff() throws Exception {
		return;
	}

	@Override
	public void pinpadSetup(String title, byte[] cmd) {
		
	}

	@Override
	public void cancel() {
		posInstance.cancel();
	}

	@Override
	public byte[] getSerialNo() throws Exception {
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
		// The serial number string is turned into bytes with the platform default charset.
		return posInstance.getDeviceSN().getBytes();
	}

	@Override
	public void reset(boolean flag) throws Exception {
		return;
	}

	@Override
	public byte[] getVersion() throws Exception {
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
		return posInstance.getVersion().getBytes();
	}

	@Override
	public void downloadMasterKey(int type, int index, byte[] masterKey,
			int len) throws Exception {
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
			
		callBackPos.onUpdateMainKeyResultIsSuccess = false;
		// len must not exceed masterKey.length, or the copy throws.
		byte[] _masterKey = new byte[len];
		System.arraycopy(masterKey, 0, _masterKey, 0, len);
		posInstance.updateMainKey(_masterKey);
		if(callBackPos.onUpdateMainKeyResultIsSuccess) {
			return;
		}else {
			throw new Exception("下载主密钥失败");
		}
	}

	@Override
	public void updateMasterKey(int type, int index, byte[] masterKey,
			int len) throws Exception {
		throw new Exception("不支持此功能");
	}

	@Override
	public void downloadWorkingKey(int type, int masterIndex, int index, byte[] workingKey,
			int len) throws Exception {
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
		
		// Any non-null value counts as success; its contents are not checked.
		callBackPos.onUpdateWorkingKeyResultIsSuccess = null;
		byte[] _workingKey = new byte[len];
		System.arraycopy(workingKey, 0, _workingKey, 0, len);
		// only the PIN key slot is set
		byte[] pinKey = null,trackKey = null,macKey = null;
		pinKey = new byte[len];
		System.arraycopy(workingKey, 0, pinKey, 0, len);
		// Only the PIN key slot is filled; the track and MAC slots are passed as null.
		posInstance.setWorkingKey(pinKey, trackKey, macKey);
		if(callBackPos.onUpdateWorkingKeyResultIsSuccess != null) {
			return;
		}else {
			throw new Exception("下载工作密钥失败");
		}
	}

	@Override
	public byte[] inputPinblock(int type, boolean end, int keyIndex,
			int algorithm, String cardno, int len, int timeout)
			throws Exception {
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
		
		// The beep comes before the length check, so a too-short card number still beeps.
		posInstance.beep();
		if(cardno != null && cardno.length() < 13){
			throw new Exception("卡号/帐号长度错误");
		}
		callBackPos.onPinBlockResultPinBlock = null;
		posInstance.pinBlock(cardno, "请输入卡密码 :");
		if(callBackPos.onPinBlockResultPinBlock != null) {
			// The SDK returns the PIN block as a hex string, which is converted to bytes here.
			return UtilTools.HexString2Bytes(callBackPos.onPinBlockResultPinBlock);
		}else {
			throw new Exception("密码输入失败");
		}
	}

	@Override
	public byte[] encrypt(int type, int type2, int dataType, int algorithm,
			byte[] data, int len) throws Exception {
		throw new Exception("不支持此功能");
	}

	@Override
	public byte[] mac(int type, int masterIndex, int workingIndex, byte[] data,
			int len) throws Exception {
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
		
		// Always uses master key index 0, whatever masterIndex and workingIndex are. With no
		// result it returns null instead of throwing.
		callBackPos.onUpdateMacResultData = null;
		byte[] macData = new byte[len];
		System.arraycopy(data, 0, macData, 0, len);
		posInstance.getMacWithMKIndex(0, macData);
		if (callBackPos.onUpdateMacResultData == null) {
			return null;
		} else {
			System.out.println("callBackPos.onUpdateMacResultData length = "
					+ callBackPos.onUpdateMacResultData.length());
			return UtilTools.HexString2Bytes(callBackPos.onUpdateMacResultData);
		}
	}

	@Override
	public byte[] hash(int type, byte[] data, int len) throws Exception{
		throw new Exception("不支持此功能");
	}
	
	@Override
	public void downloadMacKey(int type, int masterIndex,int index, byte[] workingKey,
			int len) throws Exception {
		try{
			deviceTest();
		}catch(Exception e){
			throw e;
		}
		
		callBackPos.onUpdateWorkingKeyResultIsSuccess = null;
		byte[] _workingKey = new byte[len];
		System.arraycopy(workingKey, 0, _workingKey, 0, len);
		// only the MAC key slot is set
		byte[] pinKey = null,trackKey = null,macKey = null;
		// Same flow as downloadWorkingKey, but the key goes only into the MAC slot.
		macKey = new byte[len];
		System.arraycopy(workingKey, 0, macKey, 0, len);
		posInstance.setWorkingKey(pinKey, trackKey, macKey);
		if(callBackPos.onUpdateWorkingKeyResultIsSuccess != null) {
			return;
		}else {
			throw new Exception("下载工作密钥失败");
		}		
	}

	@Override
	public String getPinPlain(String cardNum,byte[] pinEncrypBlock,byte[] grepData) throws Exception
	{
		throw new Exception("不支持此功能");		
	}

	/**
	 * Returns the first bonded device whose name contains "TY", "Suppay" or "HXMP-", or null if
	 * none does. With several matches, the one returned depends on the Set's iteration order.
	 */
	private BluetoothDevice TYbluetoothSearch(){

		Set<BluetoothDevice> pairedDevices = bluetoothAdapter
				.getBondedDevices();
		String BTname = null;
		String MAC = null;

		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				BTname = device.getName();
				MAC = device.getAddress();
				Log.v("ValraVex_BluetoothThread", "" + BTname);
				if (BTname != null
						&& (BTname.contains("TY") || BTname.contains("Suppay") || BTname.contains("HXMP-"))) {
					return device;
				}
			}
		}
		return null;
	}

	/**
	 * Checks the BluetoothThread state, not the SDK connection, so a connected reader is required
	 * even for this pad.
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

	public void setKeyPressLisenner(Handler h){
	}

	@Override
	public byte[] inputPlainPin(int pinLenth,int timeout) throws Exception{
		return null;
	}
}
