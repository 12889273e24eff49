/*
 * Finds bonded Bluetooth devices whose name contains Dual-SPP, connects to one over RFCOMM and
 * runs framed request and reply exchanges with it. connectDevice starts a background thread that
 * calls bluetoothSearch to collect matching addresses and then bluetoothConnect to try them.
 * deviceConnect opens the socket and streams, marks the shared BluetoothComplexForHairpinBox state
 * connected, sends a setup command and notifies the listener. sendReceive wraps a payload with
 * packFrame, clears the shared static receive buffer, writes the frame and polls the stream until
 * a whole reply is parsed or time runs out. I/O errors lead to bluetoothClose, which resets that
 * shared state.
 */
package com.FENDAVO.Hairpinbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.valravex.imateinterface.BluetoothLeListener;
import com.valravex.imateinterface.UtilTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class HairpinBoxThread {
	/**
	 * Constant false, so the isInSearchThread updates and the close steps in exitThread are in
	 * effect.
	 */
	private final boolean DEBUG_MODE = false;

	private BluetoothAdapter mmBluetoothAdapter;
	/**
	 * Set only after the socket, the streams and the setup command have run, and cleared by
	 * bluetoothClose. It is volatile because the search thread writes it while other threads read
	 * it.
	 */
	private volatile boolean IsConnected = false;
	private BluetoothSocket mmSocket = null;
	private InputStream mmInStream = null;
	private OutputStream mmOutStream = null;
	private List<String> iMatedeviceLeList;
	private BluetoothLeListener mBluetoothLeListener;
	public static final int STATE_DISCONNECTED = 0;// 断开连接
	public static final int STATE_CONNECTED = 2;// 连接成功


	/**
	 * Either flag makes sendReceive leave its wait loop and return -1.
	 */
	private volatile boolean mmThreadPause = false; 
	private volatile boolean mmThreadExit  = false;
	private volatile boolean isInSearchThread = false;

	public HairpinBoxThread() {
		mmBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		iMatedeviceLeList = new ArrayList<String>();
	}

	/**
	 * Searches and connects on a new thread and returns at once. isInSearchThread is true until
	 * that thread ends, whether it connected or not.
	 */
	public void connectDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.v("HairpinBoxThread", this + " runing...");
				if (!DEBUG_MODE)
					isInSearchThread = true;
				delay(10);

				// An existing connection skips the search entirely.
				if (!IsConnected) {
					if (bluetoothSearch() != 0) { // 没有搜索到设备
						Log.e("HairpinBoxThread", "the pair bluetooth list hasn't Dual-SPP");
					} else {
						bluetoothConnect();
					}
				}
				if (!DEBUG_MODE)
					isInSearchThread = false;
			}
		}).start();
	}

	/**
	 * An interrupted or failed sleep closes the connection.
	 */
	private void delay(long m) {
		try {
			Thread.sleep(m);
		} catch (Exception e) {
			bluetoothClose();
		}
	}

	public boolean isConnected() {
		return IsConnected;
	}

	public boolean isInSearching() {
		return isInSearchThread;
	}

	public void exitThread() {
		if (!DEBUG_MODE) {
			// The closing command is sent only while connected, since sendReceive returns -1 at
			// once otherwise.
			if (IsConnected) {
				closeBtLED();
				bluetoothClose();
			}
		}
		Log.v("HairpinBoxThread", this + "close device and exited");
	}

	public void setBluetoothListener(BluetoothLeListener bluetoothLeListener) {
		mBluetoothLeListener = bluetoothLeListener;

	}


	/**
	 * Returns 0 when at least one bonded device named with Dual-SPP is found, -3 when there are no
	 * bonded devices and -2 when none match. Matching addresses are stored once each in
	 * iMatedeviceLeList for bluetoothConnect.
	 */
	private int bluetoothSearch() {
		int iResult = 0;

		Set<BluetoothDevice> pairedDevices = mmBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() <= 0) {
			iResult = -3;
		}
		else {
			String BTname = null;
			String MAC = null;
			iMatedeviceLeList.clear();
			for (BluetoothDevice device : pairedDevices) {
				BTname = device.getName();
				MAC = device.getAddress();
				Log.v("HairpinBoxThread", "" + BTname);

				if (BTname != null && BTname.contains("Dual-SPP")) {
					if (!iMatedeviceLeList.contains(MAC)) {
						iMatedeviceLeList.add(MAC);
					}
				}
			}
			if (iMatedeviceLeList.size() < 1) {
				iResult = -2;
			}		
		}		
		return iResult;
	}



	private int bluetoothConnect() {
		int iResult = 0;
		
		BluetoothDevice device =null;

		// An active discovery scan is stopped before connecting, since scanning slows RFCOMM
		// connection attempts.
		if (mmBluetoothAdapter.isDiscovering()) {
			Log.i("valravex", "isDiscovering");
			mmBluetoothAdapter.cancelDiscovery();
		}

		// 连接配对过设备	
		for (String searchedDeviceMac : iMatedeviceLeList) {
			device = mmBluetoothAdapter.getRemoteDevice(searchedDeviceMac);
			Log.v("ValraVex", device.getName());

			// Devices are tried in list order; a failing device just moves the loop on, and after
			// a success the next pass breaks out.
			if (IsConnected) {
				break;
			}

			Log.v("HairpinBox open: ", device.getName());
			iResult = deviceConnect(device);
			if (iResult != 0) {
				continue;
			}
		}

		// The result depends only on IsConnected, not on the last deviceConnect code.
		if (!IsConnected) {
			iResult = -2;
		} else {
			iResult = 0;
		}
		return iResult;
	}

	/**
	 * Returns 0 on success, 1 if no socket could be created, 2 if connect failed and 3 if the
	 * streams could not be opened. Failures after the socket is created close everything through
	 * bluetoothClose.
	 */
	private int deviceConnect(BluetoothDevice device) {

		mmSocket = null;
		try 
		{
			// Standard Serial Port Profile UUID for RFCOMM.
			mmSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} 
		catch (IOException e) 
		{
			mmSocket = null;
			Log.v("HairpinBoxThread", "device.createRfcomSocketToServiceRecord:"+e.getMessage());
		}


		if(null == mmSocket)
		{
			return 1;
		}

		//连接远程设备
		try 
		{
			mmSocket.connect();
		} 
		catch (IOException connectException) 
		{
			bluetoothClose();
			Log.v("HairpinBoxThread", "mSocket.connect:"+connectException.getMessage());
			return 2;
		}

		mmInStream = null;
		mmOutStream = null;

		//连接成功，获取输入、输出流
		try 
		{  
			mmInStream = mmSocket.getInputStream();
			mmOutStream = mmSocket.getOutputStream();
		} 
		catch (IOException e) 
		{
			bluetoothClose();
			Log.v("HairpinBoxThread", e.getMessage());
			return 3;
		}
		
		// The shared flag must be set before the setup command, because sendReceive and
		// bluetoothSend refuse to run while it is false.
		BluetoothComplexForHairpinBox.setDeviceConnected(true);
		BluetoothComplexForHairpinBox.resetBuffer();
		
		
		deviceSetupAfterConnected();
		
		IsConnected = true;
		Log.v("HairpinBoxThread", "bluetoothConnect succeed.");
		if (mBluetoothLeListener != null) {
			mBluetoothLeListener.onConnectionStateChange(STATE_CONNECTED);
		}
		
		return 0;
	}




	/**
	 * Synchronized like bluetoothSend, so a write never overlaps closing the streams. Shared state
	 * is cleared first so other callers stop at once, and each close failure is only logged.
	 */
	private synchronized void bluetoothClose() {

		BluetoothComplexForHairpinBox.resetBuffer();
		BluetoothComplexForHairpinBox.setDeviceConnected(false);
		IsConnected=false;

		if(null!=mmInStream)
		{
			try 
			{
				mmInStream.close();
			} 
			catch (IOException e) 
			{
				Log.v("HairpinBoxThread", "mmInStream.close:"+e.getMessage());
			}
		}
		
		if(null!=mmOutStream)
		{
			try 
			{
				mmOutStream.close();
			} 
			catch (IOException e) 
			{
				Log.v("HairpinBoxThread", "mmOutStream.close:"+e.getMessage());
			}
		}

		if(null!=mmSocket)
		{
			try 
			{
				mmSocket.close();
			} 
			catch (IOException e) 
			{  
				Log.v("HairpinBoxThread", "mmSocket.close:"+e.getMessage());
			}
		}
		
		mmInStream=null;
		mmOutStream=null;
		mmSocket=null;
	}

	/**
	 * Reads the bytes the stream reports as ready and appends them to the shared buffer. Returns
	 * the count, 0 when nothing is waiting, or -1 after closing the link on an exception or when
	 * available reports below zero or 65535.
	 */
	private int bluetoothReceive() {
		int  readLength=0;
		byte[] bytes;

		try 
		{
			readLength = mmInStream.available();

			if(readLength == 0)
			{
				return 0;
			}

			if((readLength < 0) || (readLength==65535))
			{
				bluetoothClose();
				System.out.println("bluetoothClose");
				return -1;
			}		

			bytes = new byte[readLength];
			mmInStream.read(bytes, 0, readLength);
		} 
		catch (Exception e) 
		{
			bluetoothClose();
			Log.v("HairpinBoxThread", "mmInStream.read:"+e.getMessage());
			return -1;
		}
		BluetoothComplexForHairpinBox.putInputData(bytes, readLength);
		return readLength;
	}

	/**
	 * Returns the number of bytes written, or -1 when not connected or when the write fails, in
	 * which case the link is closed.
	 */
	private synchronized int bluetoothSend(byte[] bytes)
	{
		if(!BluetoothComplexForHairpinBox.deviceIsConnecting()) 
		{
			return -1;
		}

		try 
		{
			mmOutStream.write(bytes, 0, bytes.length);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.v("HairpinBoxThread", "mmOutStream.write:"+e.getMessage());
			bluetoothClose();
			return -1;
		}
		
		return bytes.length;
	}

	/**
	 * Sends one command frame and waits up to overTime seconds for a complete reply, copying its
	 * payload into receivedBytes. Returns the payload length, or -1 when not connected, on
	 * timeout, or when the pause or exit flag is set.
	 */
	public int sendReceive(byte[] bytes, int byteLength, byte[] receivedBytes, int overTime)
	{
		if(!BluetoothComplexForHairpinBox.deviceIsConnecting()) 
			return -1;

		byte[] packBytes = packFrame(bytes, byteLength);

		// The buffer is cleared before sending so the reply lands at index 0, where
		// getReceivedData looks for the frame header.
		BluetoothComplexForHairpinBox.resetBuffer();
		if(receivedBytes != null) {
			Arrays.fill(receivedBytes, (byte)0);
		}

		bluetoothSend(packBytes);

		int receivedLength = 0;		
		// For example, overTime 2 gives a deadline 2000 ms from now; multiplying by a long keeps
		// the product from overflowing int.
		long maxReceivedTime = System.currentTimeMillis() + overTime * 1000L;

		for(;;) {
			if(System.currentTimeMillis() >= maxReceivedTime)
				return -1;

			if(mmThreadExit || mmThreadPause) 
				return -1;	//有设置标志则退出线程，防止线程软件卡死

			// Polls every 5 ms, pulling ready bytes into the shared buffer and then testing for a
			// whole frame.
			delay(5);
			bluetoothReceive();

			receivedLength = BluetoothComplexForHairpinBox.getReceivedData(receivedBytes);

			if(receivedLength > 0) 
				break;
		}

		return receivedLength;
	}


























	/** 组帧，iMate(BluetoothThread)也用这种帧 */
	public static byte[] packFrame(byte[] bytes, int byteLength)
	{
		// Frame layout is F2, length high byte, length low byte, payload, CRC high byte, CRC low
		// byte. For example, byteLength 300 gives 01 2C as the length and a 305-byte frame.
		int offset = 0;
		byte[] packBytes = new byte[byteLength+5];
		packBytes[offset++] = (byte)0xf2;	// 帧头
		packBytes[offset++] = (byte)(byteLength/256);
		packBytes[offset++] = (byte)(byteLength%256);
		System.arraycopy(bytes, 0, packBytes, offset, byteLength);
		offset += byteLength;

		// The CRC covers the header and the payload, everything written so far.
		short crc = GetCrc(packBytes, offset);
		packBytes[offset++] = (byte)(crc >> 8);
		packBytes[offset++] = (byte)(crc >> 0);
		return packBytes;
	}

	/**
	 * Feeds one byte into a CRC-16 with the CCITT polynomial 0x1021, most significant bit first.
	 * crc grows past 16 bits, but shifts and XORs never move high bits down, so only the low 16
	 * bits matter.
	 */
	public static int calc16(int crc, int ch) {
		//CRC 与 CCITT
		int kk = 0x1021;
		int k = 8;

		// Moves the byte to bits 8 to 15 so its top bit lines up with crc's bit 15; sign extension
		// of a negative byte only touches higher bits that are never tested.
		ch <<= 8;
		while (k > 0) {
			if (((ch ^ crc) & 0x8000) > 0)
				crc = (crc << 1) ^ kk;
			else
				crc = crc << 1;
			k--;
			ch <<= 1;
		}
		return crc;
	}


	/**
	 * Starts from 0 and runs calc16 over the first len bytes; the cast to short keeps just the low
	 * 16 bits.
	 */
	public static short GetCrc(byte[] data, int len)
	{
		int crc=0x0;
		byte ch;
		int i=0;

		for (i=0; i<len; i++)
		{	
			ch = data[i]; //取得第 i 个数据
			crc = calc16(crc, ch);
		}

		return (short)crc;
	}

	/**
	 * Called from deviceConnect once the streams are open and the shared flag is set.
	 */
	private void deviceSetupAfterConnected( ) {
		openBtLED();
	}

	/**
	 * Sends a fixed four-byte command with a two-second wait and discards the reply;
	 * cmd.length()/2 is the byte count because each byte takes two hex digits.
	 */
	private void openBtLED( ) {
		String cmd = "435D3031";
		byte[] receivedBytes = new byte[10];
		sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,2);
	}

	private void closeBtLED( ) {
		String cmd = "435D3030";
		byte[] receivedBytes = new byte[10];
		sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,2);
	}

	/**
	 * Waits up to 15 seconds. A reply starting with 'N' carries a two-byte error code at indices 3
	 * and 4. One starting with 'P' carries up to 20 bytes of device information from index 5, of
	 * which 16 are logged as text.
	 */
	private void initDevice() {
		String cmd = "43303133323431303431303030303030";
		byte[] received = new byte[300];
		int ret = sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,received,15);
		if(ret >0) {
			if(received[0]== 'N') {
				byte[] errCode = new byte[2];

				errCode[0] = received[3];
				errCode[1] = received[4];
				Log.e("zbh", "错误:"+UtilTools.Bytes2HexString(errCode));
			} else if(received[0]== 'P' && ret > 5) {
				byte[] DeviceInfo = new byte[20];
				System.arraycopy(received, 5, DeviceInfo, 0, Math.min(ret-5, Math.min(DeviceInfo.length, received.length-5)));
				Log.i("zbh", "DeviceDetect:"+new String(DeviceInfo, 0, 16));
			}
		}
	}
}
