/*
 * Keeps a serial Bluetooth link to a bonded iMate and runs request-reply commands over it. The run
 * loop searches bonded devices and connects over RFCOMM, then checks the link every 50 ms while
 * connected. Any send, read or close failure goes through bluetoothClose, which drops the link so
 * the loop reconnects. Callers use sendReceive, which frames the request, clears the receive
 * buffer and polls until a whole CRC-checked frame arrives or time runs out; command, waitData and
 * the card readers build on it. The static card methods go to the hairpin box after SetDevice(2),
 * otherwise to the most recently constructed instance.
 */
package com.valravex.imateinterface;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.FENDAVO.Hairpinbox.HairpinBox;
import com.FENDAVO.Hairpinbox.HairpinBoxThread;
import com.valravex.imateinterface.pinpad.M35Pinpad;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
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
	/**
	 * Values passed to onConnectionStateChange by deviceConnect, bluetoothClose, M35Connected and
	 * M35Reconnect.
	 */
	public static final int STATE_DISCONNECTED = 0;// 断开连接
	public static final int STATE_CONNECTED = 2;// 连接成功
	public static final int STATE_M35_CONNECTED = 3;// M35/M36连接成功
	public static final int STATE_M35_DISCONNECTED = 4;// M35/M36断开连接

	/** 读卡的设备：0 iMate，2 发卡箱 */
	private static int mDevice = 0;
	/** 保存APDU的推送模式，发卡箱交易前后由HairpinBox保存和恢复 */
	public static int PbocPushApdu = 0;
	/**
	 * Set by every constructor call and read by getInstance and the static card methods; null
	 * until one instance exists.
	 */
	private static BluetoothThread mInstance = null;

	public Context mContext;
	private BluetoothAdapter mmBluetoothAdapter;
	private BluetoothLeListener mBluetoothLeListener;
	/**
	 * MAC addresses of bonded devices whose names matched, rebuilt by each search. sendReceive
	 * also locks on this list, so exchanges from different threads run one at a time.
	 */
	private List<String> iMatedeviceLeList = new ArrayList<String>();
	private BluetoothSocket mmSocket = null;
	private InputStream mmInStream = null;
	private OutputStream mmOutStream = null;

	/**
	 * Set by deviceConnect only after both streams are open, and cleared first thing in
	 * bluetoothClose.
	 */
	private volatile boolean IsConnected = false;
	private volatile boolean mmThreadPause = false;
	private volatile boolean mmThreadExit = false;
	/**
	 * True while sendReceive is exchanging, so that checkLink leaves the input stream alone.
	 */
	private volatile boolean mmIsWorking = false;
	/** 用户取消标志，等待卡片等事件的循环检查它 */
	private volatile boolean mmCancel = false;
	/** 等待卡片等事件失败的原因 */
	private String waitError = "";

	/* 接收缓冲，最大一帧为 5 + 65535 字节 */
	private byte[] inputBuffer = new byte[65540];
	/**
	 * Count of valid bytes at the start of inputBuffer. It is reset on connect, on close, on a CRC
	 * error and before each send, so every reply frame is expected at offset 0.
	 */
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

	/** SetDevice选择的读卡设备，发卡时检查它是否在线 */
	public static int GetDevice() {
		return mDevice;
	}

	public void setBluetoothListener(BluetoothLeListener bluetoothLeListener) {
		mBluetoothLeListener = bluetoothLeListener;
	}

	@Override
	public void run() {
		Log.i("zbh", "BluetoothThread runing...");
		// A paused thread sleeps 50 ms per pass. A disconnected thread tries a search and a
		// connect, and waits 500 ms only if either fails. A connected thread checks the link every
		// 50 ms.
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
		// Reached once mmThreadExit is set, so a stopped thread always leaves the link closed.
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
			// Any thread interrupted inside delay sets the exit flag, including a caller waiting
			// in sendReceive or waitData, so the run loop ends and closes the link.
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
			// Null names are skipped, and so are addresses already listed, so each matching device
			// is tried once per pass.
			if (BTname != null && (BTname.contains("iMate") || BTname.contains("IMFC"))
					&& !iMatedeviceLeList.contains(device.getAddress())) {
				iMatedeviceLeList.add(device.getAddress());
			}
		}
		return iMatedeviceLeList.size() < 1 ? -2 : 0;
	}

	private int bluetoothConnect() {
		// An ongoing discovery scan slows down connection attempts, so it is stopped first.
		if (mmBluetoothAdapter.isDiscovering()) {
			mmBluetoothAdapter.cancelDiscovery();
		}
		// Devices are tried in the order the bonded set gives them, and the first that connects is
		// kept.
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
			// The fixed UUID is the standard Serial Port Profile identifier.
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
			// IsConnected is still false here, so bluetoothClose only frees the socket and sends
			// no disconnect event.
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
		// Drops bytes left over from an earlier link before the link is marked up.
		bytesLength = 0;
		IsConnected = true;
		Log.i("zbh", "iMate连接成功:" + device.getName());
		if (mBluetoothLeListener != null) {
			mBluetoothLeListener.onConnectionStateChange(STATE_CONNECTED);
		}
		return 0;
	}

	private synchronized void bluetoothClose() {
		// The disconnect event fires only if the link had been up, so failed connects and repeated
		// closes stay silent.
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
		// Skipped while an exchange holds the stream. An IOException from available() is taken as
		// a lost link.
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
			// Appends whatever is waiting without blocking. Returns 0 when nothing is waiting, the
			// count appended, or -1 after closing the link on error or end of stream.
			int readLength = mmInStream.available();
			if (readLength == 0) {
				return 0;
			}
			if (readLength < 0) {
				bluetoothClose();
				return -1;
			}
			// The read is capped at the room left in the 65540-byte buffer, so a burst longer than
			// one frame is cut off instead of overrunning it.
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
			// Writes and flushes the whole frame. An IOException closes the link, and the caller
			// sees -1.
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
		// The length is big-endian. For F2 00 02 followed by two data bytes and two CRC bytes,
		// dataLen is 2 and the frame needs 7 bytes; with fewer, 0 is returned and polling goes on.
		int dataLen = (inputBuffer[1] & 0xFF) * 256 + (inputBuffer[2] & 0xFF);
		if (dataLen + 5 > bytesLength) {
			return 0;
		}
		// The CRC covers the marker, both length bytes and the data, and is stored high byte
		// first.
		short crc = HairpinBoxThread.GetCrc(inputBuffer, dataLen + 3);
		if (inputBuffer[dataLen + 3] != (byte) (crc >> 8) || inputBuffer[dataLen + 4] != (byte) crc) {
			Log.i("zbh", "iMate应答CRC错误");
			// A bad CRC discards everything received, so the exchange then waits for a fresh frame
			// at offset 0 or times out.
			bytesLength = 0;
			return 0;
		}
		if (data != null) {
			// Copies only as much as fits in data but returns the full length, which is why
			// command clamps with Math.min.
			System.arraycopy(inputBuffer, 3, data, 0, Math.min(dataLen, data.length));
		}
		return dataLen;
	}

	/**
	 * 与iMate交换一帧数据，overTime为秒。返回应答长度，第一个字节是iMate的状态；
	 * 未连接、暂停、超时返回-1
	 */
	public int sendReceive(byte[] bytes, int byteLength, byte[] receivedBytes, int overTime) {
		// Returns -1 at once when disconnected or paused, before taking the exchange lock.
		if (!IsConnected || mmThreadPause) {
			return -1;
		}
		synchronized (iMatedeviceLeList) {
			mmIsWorking = true;
			try {
				byte[] packBytes = HairpinBoxThread.packFrame(bytes, byteLength);
				synchronized (this) {
					// Drops leftover bytes so the new reply is parsed from offset 0.
					bytesLength = 0;
				}
				if (receivedBytes != null) {
					// Zero-filled so that the status byte at index 0 never carries over from an
					// earlier use of the buffer.
					Arrays.fill(receivedBytes, (byte) 0);
				}
				if (bluetoothSend(packBytes) < 0) {
					return -1;
				}
				// overTime is in seconds, so 5 gives a 5000 ms deadline. The loop also stops when
				// the thread is exiting or paused, or when a read fails.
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
		// Each int is cut to its low byte, so callers pass shifted halves directly: offset 0x1234
		// goes out as 0x12 then 0x34.
		byte[] sendBytes = new byte[cmd.length];
		for (int i = 0; i < cmd.length; i++) {
			sendBytes[i] = (byte) cmd[i];
		}
		// Large enough for any frame's data (at most 65535 bytes), so a reply is never truncated
		// here.
		byte[] receivedBytes = new byte[65536];
		int ret = sendReceive(sendBytes, sendBytes.length, receivedBytes, timeout);
		// A nonzero status byte counts as failure, the same as a timeout. On success the status
		// byte is stripped, so a one-byte reply gives an empty array.
		if (ret <= 0 || receivedBytes[0] != 0) {
			return null;
		}
		return Arrays.copyOfRange(receivedBytes, 1, Math.min(ret, receivedBytes.length));
	}

	private String commandString(int cmd) {
		byte[] data = command(1, cmd);
		// Returns an empty string on failure or timeout, never null. Data is decoded with the
		// platform charset and trimmed.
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
		// The 16-bit mask goes high byte first, and the first two reply data bytes are read back
		// big-endian: 00 05 returns 5.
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
		// offset and dataLen travel as 16-bit big-endian values, so only their low 16 bits reach
		// the iMate. A short or failed reply returns 1 and leaves dataBuff untouched.
		byte[] data = command(2, 0x16, offset >> 8, offset, dataLen >> 8, dataLen);
		if (data == null || data.length < dataLen) {
			return 1;
		}
		System.arraycopy(data, 0, dataBuff, 0, dataLen);
		return 0;
	}

	public int XMemory_Write(int offset, int dataLen, byte[] dataBuff) {
		// The request is 0x17, a 2-byte offset, a 2-byte length, then the data; dataBuff must hold
		// at least dataLen bytes.
		byte[] sendBytes = new byte[dataLen + 5];
		sendBytes[0] = 0x17;
		sendBytes[1] = (byte) (offset >> 8);
		sendBytes[2] = (byte) offset;
		sendBytes[3] = (byte) (dataLen >> 8);
		sendBytes[4] = (byte) dataLen;
		System.arraycopy(dataBuff, 0, sendBytes, 5, dataLen);
		byte[] receivedBytes = new byte[10];
		int ret = sendReceive(sendBytes, sendBytes.length, receivedBytes, 2);
		// Only the status byte is checked, so a 10-byte reply buffer is enough.
		return (ret > 0 && receivedBytes[0] == 0) ? 0 : 1;
	}

	/** M35/M36的连接打开后由M35Pinpad调用，通知监听者 */
	public void M35Connected() {
		if (mBluetoothLeListener != null) {
			mBluetoothLeListener.onConnectionStateChange(STATE_M35_CONNECTED);
		}
	}

	/** M35/M36的ACL断开：通知监听者，再重新打开M35/M36的连接（成功时M35Connected通知） */
	public void M35Reconnect() {
		if (mBluetoothLeListener != null) {
			mBluetoothLeListener.onConnectionStateChange(STATE_M35_DISCONNECTED);
		}
		// Reopening runs on its own thread so the caller returns at once; a failure is only
		// logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					new M35Pinpad().powerOn();
				} catch (Exception e) {
					Log.i("zbh", "M35重新连接失败:" + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * 卡片复位：slot 0 接触式，1 非接触式，timeout秒内等待卡片。
	 * SetDevice(2)之后由发卡箱复位。0:成功 1:超时 2:取消
	 */
	public int pbocReset(ApduExchangeData apduData, int timeout) {
		return cardReset(apduData, timeout);
	}

	/** APDU交换，SetDevice(2)之后送到发卡箱。0:成功 1:通讯失败 2:卡片无应答 */
	public int pbocApdu(ApduExchangeData apduData) {
		return cardApdu(apduData);
	}

	/** 按SetDevice选择的设备复位卡片，只用发卡箱的应用可以没有iMate的线程 */
	public static int cardReset(ApduExchangeData apduData, int timeout) {
		if (mDevice == 2) {
			return HairpinBox.getInstance().pbocReset(apduData);
		}
		if (mInstance == null) {
			apduData.setErrorString("iMate未连接");
			return 1;
		}
		// Polls command 0x02 with the slot until the iMate answers with an ATR, the timeout passes
		// or cancel() is called; the timeout is not passed on the hairpin-box path.
		byte[] atr = mInstance.waitData(timeout, 0x02, apduData.getSlot());
		if (atr == null) {
			apduData.setErrorString(mInstance.waitError);
			// mmCancel stays set after a cancelled wait, because only waitData clears it when a
			// wait starts.
			return mInstance.mmCancel ? 2 : 1;
		}
		apduData.setResetDataBytes(atr);
		return 0;
	}

	/** 按SetDevice选择的设备交换APDU；SW1为0x61或0x9F时用GET RESPONSE取回数据 */
	public static int cardApdu(ApduExchangeData apduData) {
		if (mDevice == 2) {
			return HairpinBox.getInstance().pbocApdu(apduData);
		}
		if (mInstance == null) {
			apduData.setErrorString("iMate未连接");
			return 1;
		}
		byte[] apdu = Arrays.copyOf(apduData.getApduInBytes(), apduData.getInLength());
		byte[] reply;
		// Each pass sends 0x03, the slot, then the APDU. If SW1 is 0x61 or 0x9F, the next pass
		// sends GET RESPONSE with SW2 as Le: a reply ending 61 1C leads to 00 C0 00 00 1C. Only
		// the last reply is kept.
		while (true) {
			byte[] sendBytes = new byte[apdu.length + 2];
			sendBytes[0] = 0x03;
			sendBytes[1] = (byte) apduData.getSlot();
			System.arraycopy(apdu, 0, sendBytes, 2, apdu.length);
			byte[] receivedBytes = new byte[1024];
			int ret = mInstance.sendReceive(sendBytes, sendBytes.length, receivedBytes, 5);
			if (ret <= 0) {
				apduData.setErrorString("IC卡APDU执行时通讯超时");
				return 1;
			}
			// ret < 3 means the reply lacks the status byte plus SW1 and SW2, so the indexing
			// below always finds two status bytes.
			if (receivedBytes[0] != 0 || ret < 3) {
				apduData.setErrorString("IC卡无应答");
				return 2;
			}
			reply = Arrays.copyOfRange(receivedBytes, 1, ret);
			if (reply[reply.length - 2] != 0x61 && reply[reply.length - 2] != (byte) 0x9F) {
				break;
			}
			apdu = new byte[] { 0x00, (byte) 0xC0, 0x00, 0x00, reply[reply.length - 1] };
		}
		// The last two bytes are SW1 and SW2. A bare 90 00 reply gives outLength 0 and null output
		// bytes.
		apduData.setStatus(Arrays.copyOfRange(reply, reply.length - 2, reply.length));
		apduData.setOutLength(reply.length - 2);
		apduData.setApduOutBytes(reply.length > 2 ? Arrays.copyOf(reply, reply.length - 2) : null);
		return 0;
	}

	/** BER-TLV数据中一字节或两字节tag的值，也在70、77等结构模板里查找；没有时返回null */
	public static byte[] getTlvTagValue(byte[] data, int len, int tag) {
		// A first byte with low five bits 0x1F starts a two-byte tag. Length 0x81 means the next
		// byte holds the length. A constructed item (bit 0x20) that is not the wanted tag is
		// searched inside. For 70 05 5A 03 12 34 5F and tag 0x5A, item 70 is searched and 12 34 5F
		// is returned.
		int i = 0;
		while (i < len) {
			int t = data[i++] & 0xFF;
			boolean constructed = (t & 0x20) != 0;
			if ((t & 0x1F) == 0x1F && i < len) {
				t = (t << 8) | (data[i++] & 0xFF);
			}
			if (i >= len) {
				return null;
			}
			int l = data[i++] & 0xFF;
			if (l == 0x81 && i < len) {
				l = data[i++] & 0xFF;
			}
			// Ends the whole search with null when an item claims more bytes than remain.
			if (i + l > len) {
				return null;
			}
			if (t == tag) {
				return Arrays.copyOfRange(data, i, i + l);
			}
			byte[] value = constructed ? getTlvTagValue(Arrays.copyOfRange(data, i, i + l), l, tag) : null;
			if (value != null) {
				return value;
			}
			i += l;
		}
		return null;
	}

	/** 等待接触式IC卡并读取卡号等信息。0:成功 1:超时 2:取消，其它为readPbocRecords的返回值 */
	public int readIcCard(IcCardData icCardInfo, int timeout) {
		// reset() leaves slot 0, so the reset and every record read use the contact slot.
		ApduExchangeData apdu = new ApduExchangeData();
		apdu.reset();
		int ret = pbocReset(apdu, timeout);
		if (ret != 0) {
			icCardInfo.setErrorString(apdu.getErrorString());
			return ret;
		}
		return readPbocRecords(icCardInfo, 0);
	}

	/**
	 * 选择银联应用，再读取记录取得卡号、卡序列号、持卡人姓名、证件号、有效期和二磁道，
	 * iMate的readIcCard、MifCard和发卡箱的readIcCard共用。卡片须已复位；APDU按SetDevice选择的设备交换。
	 * 返回0，或cardApdu的错误，应用不支持时返回-5；错误信息在icCardInfo的errorString里
	 */
	public static int readPbocRecords(IcCardData icCardInfo, int slot) {
		// One buffer is reused for every command, and setInLength decides how much of it is sent.
		byte[] apduIn = new byte[300];
		ApduExchangeData apdu = new ApduExchangeData();
		int retCode;
		int recordNumber,sfi;
		// 选择应用
		apdu.reset();
		apdu.setSlot(slot);
		// SELECT by name (00 A4 04 00) with Lc 5 followed by the five AID bytes.
		apduIn[0] = 0x00;
		apduIn[1] = (byte) 0xA4;
		apduIn[2] = 0x04;
		apduIn[3] = 0x00;
		apduIn[4] = 0x05;
		apduIn[5] = (byte) 0xA0;  // 银联 AID
		apduIn[6] = 0x00;
		apduIn[7] = 0x00;
		apduIn[8] = 0x03;
		apduIn[9] = 0x33;
		apdu.setApduInBytes(apduIn);
		apdu.setInLength(10);
		retCode = cardApdu(apdu);
		if ( retCode != 0 ) {
			icCardInfo.setErrorString(apdu.getErrorString());
			return retCode ;
		}
		// After SELECT, only SW1 0x61 or 0x90 is accepted. Any other status ends with -5.
		if ( apdu.getStatus()[0] != 0x61 && apdu.getStatus()[0] != (byte) 0x90 ) {
			icCardInfo.setErrorString("应用不支持");
			return -5 ;
		}

		// Tries record numbers 1-9 in SFIs 1-9. A status other than 90 or an empty record ends
		// only the inner SFI loop, so the scan goes on with the next record number.
		for(recordNumber=1; recordNumber<10;recordNumber++){
			for(sfi=1;sfi<10;sfi++){
				// 读取一条记录
				apdu.reset();
				apdu.setSlot(slot);
				apduIn[0] = (byte) 0x00;
				apduIn[1] = (byte) 0xB2;
				apduIn[2] = (byte) recordNumber;
				// READ RECORD P2 puts the SFI in the upper five bits, and the low bits 100
				// mean P1 is a record number. SFI 1 gives 0x0C and SFI 2 gives 0x14.
				apduIn[3] = (byte) ((( sfi<<3 ) | (0x04)) & 0xFF);
				apduIn[4] = (byte) 0x00;
				apdu.setApduInBytes(apduIn);
				apdu.setInLength(5);
				retCode = cardApdu(apdu);
				if ( retCode != 0 ) {
					icCardInfo.setErrorString(apdu.getErrorString());
					return retCode;
				}
				// Only SW1 is checked here.
				if ( apdu.getStatus()[0] != (byte) 0x90 ) {
					break;
				}
				if ( apdu.getOutLength() == 0  ) {
					// 卡片没有定义该记录，退出
					break;
				}

				// The card number, sequence number, holder id, expiry date and track 2 are taken
				// from the first record that holds their tag.
				if ( icCardInfo.getCardNoString() == null ) {
					byte[] tagValue = BluetoothThread.getTlvTagValue(apdu.getApduOutBytes(),apdu.getOutLength(),0x005A);
					if ( tagValue != null ){
						String cardNoString = "";
						for(int m=0;m<tagValue.length;m++){
							// OR-ing with 0xFFFFFF00 forces eight hex digits, so substring(6)
							// keeps exactly two with a leading zero. Byte 0x05 gives
							// "ffffff05", then "05".
							cardNoString = cardNoString + Integer.toHexString( (0xFFFFFF00 | (0x000000FF & tagValue[m])) ).substring(6);
						}
						// The PAN is BCD padded with F, and the string is cut at the first pad
						// digit. An 'f' at index 0 is kept because point must be above 0.
						int point = cardNoString.indexOf('f');
						icCardInfo.setCardNoString("point = "+point);
						if ( point>0 )
							cardNoString = cardNoString.substring(0, point);
						point = cardNoString.indexOf('F');
						if ( point>0 )
							cardNoString = cardNoString.substring(0, point);
						icCardInfo.setCardNoString(cardNoString);
					}
				}

				if ( icCardInfo.getPanSequenceNoString() == null ) {
					byte[] tagValue = BluetoothThread.getTlvTagValue(apdu.getApduOutBytes(),apdu.getOutLength(),0x5F34);
					if ( tagValue != null && tagValue.length > 0 ){
						// One BCD byte shown as two hex digits, so 0x01 gives "01".
						String panSequenceNoString = Integer.toHexString( (0xFFFFFF00 | (0x000000FF & tagValue[0])) ).substring(6);
						icCardInfo.setPanSequenceNoString(panSequenceNoString.trim());
					}
				}

				if ( icCardInfo.getHolderNameString() == null ) {
					byte[] tagValue = BluetoothThread.getTlvTagValue(apdu.getApduOutBytes(),apdu.getOutLength(),0x9F0B);
					if ( tagValue != null ){
						String name ;
						try {
							// Names are decoded as GBK, falling back to the platform
							// default charset if GBK is unavailable.
							name = new String(tagValue,"GBK");
						} catch (UnsupportedEncodingException e) {
							name = new String(tagValue);
						}
						icCardInfo.setHolderNameString(name.trim());
					}
				}

				// Tag 5F20 is tried only when 9F0B gave no name.
				if ( icCardInfo.getHolderNameString() == null ) {
					byte[] tagValue = BluetoothThread.getTlvTagValue(apdu.getApduOutBytes(),apdu.getOutLength(),0x5F20);
					if ( tagValue != null ){
						String name ;
						try {
							name = new String(tagValue,"GBK");
						} catch (UnsupportedEncodingException e) {
							name = new String(tagValue);
						}
						icCardInfo.setHolderNameString(name.trim());
					}
				}

				byte[] tagValue = BluetoothThread.getTlvTagValue(apdu.getApduOutBytes(),apdu.getOutLength(),0x9F0B);
				if ( tagValue != null ){
					String name = new String(tagValue, Charset.forName("GBK"));
					icCardInfo.setHolderNameString(name.trim());
				}

				if ( icCardInfo.getHolderIdString() == null ) {
					// Decoded with the platform default charset.
					tagValue = BluetoothThread.getTlvTagValue(apdu.getApduOutBytes(),apdu.getOutLength(),0x9F61);
					if ( tagValue != null ){
						String holderId = new String(tagValue);
						icCardInfo.setHolderIdString(holderId.trim());
					}
				}

				if ( icCardInfo.getExpireDateString() == null ) {
					tagValue = BluetoothThread.getTlvTagValue(apdu.getApduOutBytes(),apdu.getOutLength(),0x5F24);
					// The first three BCD bytes become six digits, so 0x12 0x34 0x56 gives
					// "123456".
					if ( tagValue != null && tagValue.length >= 3 ) {
						String dateString = "";
						for(int m=0;m<3;m++){
							dateString = dateString + Integer.toHexString( (0xFFFFFF00 | (0x000000FF & tagValue[m])) ).substring(6);
						}
						icCardInfo.setExpireDateString(dateString.trim());
					}
				}

				if ( icCardInfo.getTrack2String() == null ) {
					// Cut at the padding F the same way as the card number.
					tagValue = BluetoothThread.getTlvTagValue(apdu.getApduOutBytes(),apdu.getOutLength(),0x0057);
					if ( tagValue != null ) {
						String track2String = "";
						for(int m=0;m<tagValue.length;m++){
							track2String = track2String + Integer.toHexString( (0xFFFFFF00 | (0x000000FF & tagValue[m])) ).substring(6);
						}
						int point = track2String.indexOf('f');
						if ( point>0 )
							track2String = track2String.substring(0, point);
						point = track2String.indexOf('F');
						if ( point>0 )
							track2String = track2String.substring(0, point);
						icCardInfo.setTrack2String(track2String.trim());
					}
				}

				// The PAN sequence number is not needed for this early return.
				if (icCardInfo.getTrack2String() != null && icCardInfo.getCardNoString() != null
							&& icCardInfo.getHolderNameString() != null && icCardInfo.getHolderIdString() != null
							&& icCardInfo.getExpireDateString() != null ) {
					return 0 ;
				}
			}
		}
		// The scan can end without all five fields and still return 0, so callers should check the
		// fields for null.
		return 0 ;
	}

	/** 刷磁条卡，取得二磁道、三磁道和二磁道中的卡号。0:成功 1:超时 2:取消 */
	public int swipeCard(MagCardData cardData, int timeout) {
		byte[] data = waitData(timeout, 0x04);
		if (data == null) {
			cardData.setErrorString(waitError);
			return mmCancel ? 2 : 1;
		}
		// Reply layout: track 2 length, track 2, track 3 length, track 3. For example, 03 '1' '2'
		// '3' 02 'a' 'b' gives "123" and "ab". The card number is track 2 up to its first '=' or
		// 'D', so "1234=5678" gives "1234".
		int len2 = data[0] & 0xFF;
		String track2 = new String(data, 1, len2);
		cardData.setTrack2String(track2);
		cardData.setTrack3String(new String(data, len2 + 2, data[len2 + 1] & 0xFF));
		cardData.setCardNoString(track2.split("[=D]")[0]);
		return 0;
	}

	/** 读二代身份证的文字信息（UCS-2，各项按固定长度补空格）。0:成功 1:超时 2:取消 */
	public int readIdInformation(IdInformationData idInfo, int timeout) {
		byte[] data = waitData(timeout, 0x05);
		if (data == null) {
			idInfo.setErrorString(waitError);
			return mmCancel ? 2 : 1;
		}
		// 姓名15、性别1、民族2、出生日期8、住址35、身份证号18、签发机关15、有效期起8、止8个字符
		int[] widths = { 15, 1, 2, 8, 35, 18, 15, 8, 8 };
		String[] fields = new String[widths.length];
		// Each field takes twice its width in bytes: the name starts at 0, sex at 30, nation at 32
		// and the birthday at 36. The 110 characters need 220 reply bytes.
		for (int i = 0, offset = 0; i < widths.length; offset += widths[i++] * 2) {
			fields[i] = new String(data, offset, widths[i] * 2, StandardCharsets.UTF_16LE).trim();
		}
		idInfo.setNameString(fields[0]);
		idInfo.setSexString(fields[1]);
		idInfo.setNationString(fields[2]);
		idInfo.setBirthdayString(fields[3]);
		idInfo.setAddressString(fields[4]);
		idInfo.setIdNumberString(fields[5]);
		idInfo.setIssuerString(fields[6]);
		idInfo.setValidDateStartString(fields[7]);
		idInfo.setValidDateEndString(fields[8]);
		return 0;
	}

	/**
	 * 等待eventMask允许的第一个事件：0x01 刷磁条卡，0x02 插入IC卡，0x04 非接卡进入感应区。
	 * 返回事件字节；超时或取消时抛出异常，异常信息是原因
	 */
	public byte[] waitEvent(int eventMask, int timeout) throws Exception {
		byte[] data = waitData(timeout, 0x06, eventMask);
		if (data == null) {
			throw new Exception(waitError);
		}
		return data;
	}

	/** 反复发送命令，直到iMate返回数据；超时或取消(cancel)时返回null，原因在waitError */
	private byte[] waitData(int timeout, int... cmd) {
		// Any earlier cancel is cleared first, so cancel() only counts while the wait runs. An
		// empty reply means not ready. Each poll may take a one-second command, so the wait can
		// run past timeout by up to about that much.
		mmCancel = false;
		long maxTime = System.currentTimeMillis() + timeout * 1000L;
		while (true) {
			byte[] data = command(1, cmd);
			if (data != null && data.length > 0) {
				return data;
			}
			if (mmCancel) {
				waitError = "用户取消";
				return null;
			}
			if (System.currentTimeMillis() >= maxTime) {
				waitError = "等待超时";
				return null;
			}
			delay(50);
		}
	}
}
