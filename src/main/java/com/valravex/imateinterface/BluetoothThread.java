package com.valravex.imateinterface;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.FENDAVO.Hairpinbox.HairpinBoxThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * iMate的蓝牙通讯线程：搜索已配对的iMate，通过SPP连接，断线后重连；
 * 与iMate的每次交换都是一帧请求一帧应答，帧格式与发卡箱相同：0xF2、2字节长度、数据、CRC16。
 * 应答数据的第一个字节是iMate的状态，0表示成功。
 */
public class BluetoothThread extends Thread {
	public static final int STATE_DISCONNECTED = 0;// 断开连接
	public static final int STATE_CONNECTED = 2;// 连接成功

	/** 读卡的设备：0 iMate，2 发卡箱 */
	private static int mDevice = 0;
	/** 保存APDU的推送模式，发卡箱交易前后由HairpinBox保存和恢复 */
	public static int PbocPushApdu = 0;
	private static BluetoothThread mInstance = null;

	public Context mContext;
	private BluetoothAdapter mmBluetoothAdapter;
	private BluetoothLeListener mBluetoothLeListener;
	private List<String> iMatedeviceLeList = new ArrayList<String>();
	private BluetoothSocket mmSocket = null;
	private InputStream mmInStream = null;
	private OutputStream mmOutStream = null;

	private volatile boolean IsConnected = false;
	private volatile boolean mmThreadPause = false;
	private volatile boolean mmThreadExit = false;
	private volatile boolean mmIsWorking = false;
	/** 用户取消标志，等待卡片等事件的循环检查它 */
	protected volatile boolean mmCancel = false;

	/* 接收缓冲，最大一帧为 5 + 65535 字节 */
	private byte[] inputBuffer = new byte[65540];
	private int bytesLength = 0;

	public BluetoothThread(Context context, BluetoothLeListener bluetoothLeListener) {
		mContext = context;
		mBluetoothLeListener = bluetoothLeListener;
		mmBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mInstance = this;
	}

	public static BluetoothThread getInstance() {
		return mInstance;
	}

	/** 选择读卡设备：0 iMate，2 发卡箱 */
	public static void SetDevice(int device) {
		mDevice = device;
	}

	public void setBluetoothListener(BluetoothLeListener bluetoothLeListener) {
		mBluetoothLeListener = bluetoothLeListener;
	}

	@Override
	public void run() {
		Log.i("zbh", "BluetoothThread runing...");
		while (!mmThreadExit) {
			if (mmThreadPause) {
				delay(50);
				continue;
			}
			if (!IsConnected) {
				if (bluetoothSearch() != 0 || bluetoothConnect() != 0) {
					delay(500);
				}
				continue;
			}
			checkLink();
			delay(50);
		}
		bluetoothClose();
		Log.i("zbh", "BluetoothThread exited");
	}

	public void pauseThread() {
		mmThreadPause = true;
	}

	public void resumeThread() {
		mmThreadPause = false;
	}

	/** iMate的ACL断开：关闭连接，线程会重新搜索并连接 */
	public void iMateReconnect() {
		bluetoothClose();
	}

	public boolean deviceIsConnecting() {
		return IsConnected;
	}

	public boolean deviceIsWorking() {
		return mmIsWorking;
	}

	public void cancel() {
		mmCancel = true;
	}

	private void delay(long m) {
		try {
			Thread.sleep(m);
		} catch (InterruptedException e) {
			mmThreadExit = true;
		}
	}

	/**
	 * 在已配对设备中找名字含有"iMate"或"IMFC"的设备。0:找到 -2:没有iMate -3:没有配对设备
	 */
	private int bluetoothSearch() {
		if (mmBluetoothAdapter == null) {
			return -3;
		}
		Set<BluetoothDevice> pairedDevices = mmBluetoothAdapter.getBondedDevices();
		if (pairedDevices == null || pairedDevices.size() <= 0) {
			return -3;
		}
		iMatedeviceLeList.clear();
		for (BluetoothDevice device : pairedDevices) {
			String BTname = device.getName();
			if (BTname != null && (BTname.contains("iMate") || BTname.contains("IMFC"))
					&& !iMatedeviceLeList.contains(device.getAddress())) {
				iMatedeviceLeList.add(device.getAddress());
			}
		}
		return iMatedeviceLeList.size() < 1 ? -2 : 0;
	}

	private int bluetoothConnect() {
		if (mmBluetoothAdapter.isDiscovering()) {
			mmBluetoothAdapter.cancelDiscovery();
		}
		for (String searchedDeviceMac : iMatedeviceLeList) {
			if (deviceConnect(mmBluetoothAdapter.getRemoteDevice(searchedDeviceMac)) == 0) {
				return 0;
			}
		}
		return -2;
	}

	/**
	 * 1:创建socket失败 2:连接失败 3:获取输入输出流失败 0:成功
	 */
	private int deviceConnect(BluetoothDevice device) {
		try {
			mmSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} catch (IOException e) {
			Log.i("zbh", "createRfcommSocketToServiceRecord:" + e.getMessage());
			mmSocket = null;
			return 1;
		}
		try {
			mmSocket.connect();
		} catch (IOException e) {
			Log.i("zbh", "mmSocket.connect:" + e.getMessage());
			bluetoothClose();
			return 2;
		}
		try {
			mmInStream = mmSocket.getInputStream();
			mmOutStream = mmSocket.getOutputStream();
		} catch (IOException e) {
			bluetoothClose();
			return 3;
		}
		bytesLength = 0;
		IsConnected = true;
		Log.i("zbh", "iMate连接成功:" + device.getName());
		if (mBluetoothLeListener != null) {
			mBluetoothLeListener.onConnectionStateChange(STATE_CONNECTED);
		}
		return 0;
	}

	private synchronized void bluetoothClose() {
		boolean wasConnected = IsConnected;
		IsConnected = false;
		bytesLength = 0;
		try {
			if (mmInStream != null) mmInStream.close();
		} catch (IOException e) {
			Log.i("zbh", "mmInStream.close:" + e.getMessage());
		}
		try {
			if (mmOutStream != null) mmOutStream.close();
		} catch (IOException e) {
			Log.i("zbh", "mmOutStream.close:" + e.getMessage());
		}
		try {
			if (mmSocket != null) mmSocket.close();
		} catch (IOException e) {
			Log.i("zbh", "mmSocket.close:" + e.getMessage());
		}
		mmInStream = null;
		mmOutStream = null;
		mmSocket = null;
		if (wasConnected && mBluetoothLeListener != null) {
			mBluetoothLeListener.onConnectionStateChange(STATE_DISCONNECTED);
		}
	}

	/** 空闲时检查连接是否还在 */
	private synchronized void checkLink() {
		if (!IsConnected || mmIsWorking) {
			return;
		}
		try {
			if (mmInStream.available() < 0) {
				bluetoothClose();
			}
		} catch (IOException e) {
			bluetoothClose();
		}
	}

	private synchronized int bluetoothReceive() {
		if (!IsConnected) {
			return -1;
		}
		try {
			int readLength = mmInStream.available();
			if (readLength == 0) {
				return 0;
			}
			if (readLength < 0) {
				bluetoothClose();
				return -1;
			}
			readLength = mmInStream.read(inputBuffer, bytesLength, Math.min(readLength, inputBuffer.length - bytesLength));
			if (readLength < 0) {
				bluetoothClose();
				return -1;
			}
			bytesLength += readLength;
			return readLength;
		} catch (IOException e) {
			Log.i("zbh", "mmInStream.read:" + e.getMessage());
			bluetoothClose();
			return -1;
		}
	}

	private synchronized int bluetoothSend(byte[] bytes) {
		if (!IsConnected) {
			return -1;
		}
		try {
			mmOutStream.write(bytes, 0, bytes.length);
			mmOutStream.flush();
		} catch (IOException e) {
			Log.i("zbh", "mmOutStream.write:" + e.getMessage());
			bluetoothClose();
			return -1;
		}
		return bytes.length;
	}

	/** 收到完整的一帧时返回数据长度，否则返回0 */
	private synchronized int getReceivedData(byte[] data) {
		if (bytesLength < 5 || inputBuffer[0] != (byte) 0xF2) {
			return 0;
		}
		int dataLen = (inputBuffer[1] & 0xFF) * 256 + (inputBuffer[2] & 0xFF);
		if (dataLen + 5 > bytesLength) {
			return 0;
		}
		short crc = HairpinBoxThread.GetCrc(inputBuffer, dataLen + 3);
		if (inputBuffer[dataLen + 3] != (byte) (crc >> 8) || inputBuffer[dataLen + 4] != (byte) crc) {
			Log.i("zbh", "iMate应答CRC错误");
			bytesLength = 0;
			return 0;
		}
		if (data != null) {
			System.arraycopy(inputBuffer, 3, data, 0, Math.min(dataLen, data.length));
		}
		return dataLen;
	}

	/**
	 * 与iMate交换一帧数据，overTime为秒。返回应答长度，第一个字节是iMate的状态；
	 * 未连接、暂停、超时返回-1
	 */
	public int sendReceive(byte[] bytes, int byteLength, byte[] receivedBytes, int overTime) {
		if (!IsConnected || mmThreadPause) {
			return -1;
		}
		synchronized (iMatedeviceLeList) {
			mmIsWorking = true;
			try {
				byte[] packBytes = new byte[byteLength + 5];
				packBytes[0] = (byte) 0xF2;
				packBytes[1] = (byte) (byteLength / 256);
				packBytes[2] = (byte) (byteLength % 256);
				System.arraycopy(bytes, 0, packBytes, 3, byteLength);
				short crc = HairpinBoxThread.GetCrc(packBytes, byteLength + 3);
				packBytes[byteLength + 3] = (byte) (crc >> 8);
				packBytes[byteLength + 4] = (byte) crc;

				synchronized (this) {
					bytesLength = 0;
				}
				if (receivedBytes != null) {
					Arrays.fill(receivedBytes, (byte) 0);
				}
				if (bluetoothSend(packBytes) < 0) {
					return -1;
				}
				long maxReceivedTime = System.currentTimeMillis() + overTime * 1000L;
				while (System.currentTimeMillis() < maxReceivedTime) {
					if (mmThreadExit || mmThreadPause || bluetoothReceive() < 0) {
						return -1;
					}
					int receivedLength = getReceivedData(receivedBytes);
					if (receivedLength > 0) {
						return receivedLength;
					}
					delay(5);
				}
				return -1;
			} finally {
				mmIsWorking = false;
			}
		}
	}

	/** 发送一个命令，返回应答中状态字节之后的数据；失败返回null */
	private byte[] command(int timeout, int... cmd) {
		byte[] sendBytes = new byte[cmd.length];
		for (int i = 0; i < cmd.length; i++) {
			sendBytes[i] = (byte) cmd[i];
		}
		byte[] receivedBytes = new byte[65536];
		int ret = sendReceive(sendBytes, sendBytes.length, receivedBytes, timeout);
		if (ret <= 0 || receivedBytes[0] != 0) {
			return null;
		}
		return Arrays.copyOfRange(receivedBytes, 1, Math.min(ret, receivedBytes.length));
	}

	private String commandString(int cmd) {
		byte[] data = command(1, cmd);
		return data == null ? "" : new String(data).trim();
	}

	// 固件版本
	public String deviceVersion() {
		return commandString(0x10);
	}

	// 序列号
	public String deviceSerialNumber() {
		return commandString(0x11);
	}

	// 终端编号
	public String TermID() {
		return commandString(0x12);
	}

	// 电池电量
	public String getBatteryLeve() {
		return commandString(0x13);
	}

	/**
	 * 检测componentsMask中的部件，返回iMate给出的检测结果：0 全部正常，否则是有故障部件的位
	 */
	public int deviceTest(int componentsMask) throws Exception {
		byte[] data = command(3, 0x14, componentsMask >> 8, componentsMask);
		if (data == null || data.length < 2) {
			throw new Exception("iMate通讯超时");
		}
		return (data[0] & 0xFF) * 256 + (data[1] & 0xFF);
	}

	public void buzzer() {
		command(1, 0x15);
	}

	// iMate内存读写，0:成功
	public int XMemory_Read(int offset, int dataLen, byte[] dataBuff) {
		byte[] data = command(2, 0x16, offset >> 8, offset, dataLen >> 8, dataLen);
		if (data == null || data.length < dataLen) {
			return 1;
		}
		System.arraycopy(data, 0, dataBuff, 0, dataLen);
		return 0;
	}

	public int XMemory_Write(int offset, int dataLen, byte[] dataBuff) {
		byte[] sendBytes = new byte[dataLen + 5];
		sendBytes[0] = 0x17;
		sendBytes[1] = (byte) (offset >> 8);
		sendBytes[2] = (byte) offset;
		sendBytes[3] = (byte) (dataLen >> 8);
		sendBytes[4] = (byte) dataLen;
		System.arraycopy(dataBuff, 0, sendBytes, 5, dataLen);
		byte[] receivedBytes = new byte[10];
		int ret = sendReceive(sendBytes, sendBytes.length, receivedBytes, 2);
		return (ret > 0 && receivedBytes[0] == 0) ? 0 : 1;
	}

	public void M35Reconnect() {
		throw new UnsupportedOperationException("not yet");
	}

	public int pbocReset(ApduExchangeData apduData, int timeout) {
		throw new UnsupportedOperationException("not yet");
	}

	public int pbocApdu(ApduExchangeData apduData) {
		throw new UnsupportedOperationException("not yet");
	}

	public static byte[] getTlvTagValue(byte[] data, int len, int tag) {
		throw new UnsupportedOperationException("not yet");
	}

	public int readIcCard(IcCardData icCardInfo, int timeout) {
		throw new UnsupportedOperationException("not yet");
	}

	public int swipeCard(MagCardData cardData, int timeout) {
		throw new UnsupportedOperationException("not yet");
	}

	public int readIdInformation(IdInformationData idInfo, int timeout) {
		throw new UnsupportedOperationException("not yet");
	}

	public byte[] waitEvent(int eventMask, int timeout) throws Exception {
		throw new UnsupportedOperationException("not yet");
	}
}
