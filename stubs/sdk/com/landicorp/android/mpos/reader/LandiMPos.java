// Stand-in for the Landi mPOS SDK (not served by any registry): the reader entry point used by
// M35Pinpad and M36Print, doing the work of the M35 pinpad and the M36 (pinpad and printer) itself.
// openDevice connects over SPP to the bonded device at the address it is given when its name holds
// "M35" or "M36-"; every other call needs that link (else error 36353). Each call answers through
// its listener before it returns (the real SDK answers later from its own thread; the callers wait
// on a latch either way).
//
// Keys, kept by algorithm (international 3DES, national SM4) and index, come as 16 bytes followed
// by the key's check value (the start of the key's encryption of a zero block: 4 bytes for 3DES,
// 8 for SM4); a wrong check value is refused (36354). Master keys come plain, PIN and MAC keys
// encrypted (ECB) under their master key. PIN block: ISO 9564 format 0 under the PIN key, for SM4
// laid out on 16 bytes (length and digits padded with F, XOR the account's 12 digits right-aligned
// in zeros; no account: zeros). MAC: ANSI X9.19 (3DES) or SM4 CBC-MAC, data padded with zeros; the
// probe form uses the default all-zero 3DES key. encrypeDataByMpos / decrypeDataByMpos: ECB under
// the master key over whole blocks, a shorter tail left as it is (M35Pinpad.updateMasterKey sends
// the new key's cipher followed by its check value).
//
// What a test or a user sets (static, one device at a time):
//   typedPin     the digits typed on the keypad; null: nobody has typed yet, the entry waits for
//                them until cancleTrade (36356) or its timeout in seconds (36357)
//   serialNumber, hardwareVersion, softwareVersion   what getDeviceInfo reports
//   paperOut, printerFault   the M36 printer's state: printSlip answers 36401 / 36400
//                (on an M35, which has no printer: 36355)
//   paper        what the M36 has printed, a line each (MPosPrintTextLine.toString)
package com.landicorp.android.mpos.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.landicorp.android.mpos.reader.model.ENCTYPT_TYPE_ENUM;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.SM4KeyTypeEnum;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LandiMPos {
	public static volatile String typedPin = "123456";
	public static volatile String serialNumber = "M35SN0001";
	public static volatile String hardwareVersion = "M35-HW1.0";
	public static volatile String softwareVersion = "M35-SW2.3";
	public static volatile boolean paperOut = false;
	public static volatile boolean printerFault = false;
	public static final List<String> paper = new CopyOnWriteArrayList<String>();

	private static final int ERR_LINK = 36353, ERR_KEY = 36354, NOT_SUPPORTED = 36355, CANCELLED = 36356,
			TIMEOUT = 36357, PRINT_ERROR = 36400, OUT_OF_PAPER = 36401;
	private static final String NO_LINK = "设备未连接";
	private static LandiMPos instance;

	private final Context context;
	private volatile BluetoothSocket socket;
	private volatile String deviceName;
	private volatile boolean cancelled;
	private final Map<String, byte[]> keys = new ConcurrentHashMap<String, byte[]>();

	private LandiMPos(Context context) {
		this.context = context;
	}

	/** One shared reader; the context of the first call is kept. */
	public static synchronized LandiMPos getInstance(Context context) {
		if (instance == null) {
			instance = new LandiMPos(context);
		}
		return instance;
	}

	/** True while the link openDevice made is up. */
	public boolean isConnected() {
		try {
			return socket != null && socket.getInputStream().available() >= 0;
		} catch (IOException e) {
			return false;
		}
	}

	public void openDevice(CommunicationManagerBase.CommunicationMode mode, DeviceInfo deviceInfo,
			BasicReaderListeners.OpenDeviceListener listener) {
		closeDevice(null);
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			String name = device.getName();
			if (device.getAddress().equals(deviceInfo.getIdentifier()) && name != null
					&& (name.contains("M35") || name.contains("M36-"))) {
				try {
					BluetoothSocket s = device.createRfcommSocketToServiceRecord(
							UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					s.connect();
					socket = s;
					deviceName = name;
				} catch (IOException e) {
					break;
				}
				listener.openSucc();
				return;
			}
		}
		listener.openFail();
	}

	/** The listener may be null (M35Pinpad passes null). */
	public void closeDevice(BasicReaderListeners.CloseDeviceListener listener) {
		BluetoothSocket s = socket;
		socket = null;
		try {
			if (s != null) s.close();
		} catch (IOException ignored) {
			// already closed
		}
		if (listener != null) listener.closeSucc();
	}

	/** Ends a PIN entry waiting for digits. */
	public void cancleTrade() {
		cancelled = true;
	}

	public void getDeviceInfo(BasicReaderListeners.GetDeviceInfoListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		MPosDeviceInfo info = new MPosDeviceInfo();
		info.pinpadSN = serialNumber;
		info.hardwareVer = hardwareVersion;
		info.userSoftVer = softwareVersion;
		listener.onGetDeviceInfoSucc(info);
	}

	public void loadMasterKey(byte masterKeyIndex, byte[] key, BasicReaderListeners.LoadMasterKeyListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		String err = load(false, "M", masterKeyIndex, 0, key);
		if (err != null) listener.onError(ERR_KEY, err); else listener.onLoadMasterKeySucc();
	}

	public void loadPinKey(byte masterKeyIndex, byte pinKeyIndex, byte[] key,
			BasicReaderListeners.LoadPinKeyListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		String err = load(false, "P", masterKeyIndex, pinKeyIndex, key);
		if (err != null) listener.onError(ERR_KEY, err); else listener.onLoadPinKeySucc();
	}

	public void loadMacKey(byte masterKeyIndex, byte macKeyIndex, byte[] key,
			BasicReaderListeners.LoadMacKeyListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		String err = load(false, "K", masterKeyIndex, macKeyIndex, key);
		if (err != null) listener.onError(ERR_KEY, err); else listener.onLoadMacKeySucc();
	}

	public void loadSm4Key(LoadKeyParameter parameter, BasicReaderListeners.LoadSm4KeyListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		SM4KeyTypeEnum type = parameter.getKeyType();
		String kind = type == SM4KeyTypeEnum.SM4_KEYTYPE_MKEY ? "M" : type == SM4KeyTypeEnum.SM4_KEYTYPE_PIN ? "P" : "K";
		String err = load(true, kind, parameter.getMasterKeyIndex(), kind.equals("M") ? 0 : parameter.getKeyID(),
				parameter.getKey());
		if (err != null) listener.onError(ERR_KEY, err); else listener.onLoadSm4KeySucc();
	}

	public void inputPin(InputPinParameter parameter, BasicReaderListeners.InputPinListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		boolean sm4 = parameter.getEncryptType() == ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL;
		byte[] pinKey = keys.get(name(sm4, "P", parameter.getMasterKeyIndex(), parameter.getPinKeyIndex()));
		if (pinKey == null) { listener.onError(ERR_KEY, "PIN密钥不存在"); return; }
		String pin = waitForDigits(parameter.getTimeout() & 0xFF);
		if (pin == null) { noDigits(listener); return; }
		listener.onInputPinSucc(ecb(true, sm4, pinKey, pinField(sm4, pin, parameter.getCardNO())));
	}

	/** Plain PIN entry: answers the typed digits (ASCII); M35Pinpad passes the same length as minimum and maximum. */
	public void inputPinForValraVex(int timeout, int minPinLen, ENCTYPT_TYPE_ENUM encryptType, int maxPinLen,
			BasicReaderListeners.InputPinListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		String pin = waitForDigits(timeout);
		if (pin == null) { noDigits(listener); return; }
		listener.onInputPinSucc(pin.getBytes());
	}

	public void encrypeDataByMpos(byte[] data, byte masterKeyIndex, ENCTYPT_TYPE_ENUM encryptType,
			BasicReaderListeners.EnctyprDataByMposListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		boolean sm4 = encryptType == ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL;
		byte[] key = keys.get(name(sm4, "M", masterKeyIndex, 0));
		if (key == null) { listener.onError(ERR_KEY, "主密钥不存在"); return; }
		listener.onEncryptDataByMposSucc(ecb(true, sm4, key, data));
	}

	public void decrypeDataByMpos(byte[] data, byte masterKeyIndex, ENCTYPT_TYPE_ENUM encryptType,
			BasicReaderListeners.DecryptDataByMposListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		boolean sm4 = encryptType == ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL;
		byte[] key = keys.get(name(sm4, "M", masterKeyIndex, 0));
		if (key == null) { listener.onError(ERR_KEY, "主密钥不存在"); return; }
		listener.onDecryptDataByMposSucc(ecb(false, sm4, key, data));
	}

	/** MAC with the default key (M35Pinpad uses it only to probe the link). */
	public void calculateMac(byte[] data, BasicReaderListeners.CalcMacListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		listener.onCalcMacSucc(mac(false, new byte[16], data));
	}

	public void calculateMac(byte[] data, ENCTYPT_TYPE_ENUM encryptType, byte macKeyIndex, byte masterKeyIndex,
			BasicReaderListeners.CalcMacListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		boolean sm4 = encryptType == ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL;
		byte[] key = keys.get(name(sm4, "K", masterKeyIndex, macKeyIndex));
		if (key == null) { listener.onError(ERR_KEY, "MAC密钥不存在"); return; }
		listener.onCalcMacSucc(mac(sm4, key, data));
	}

	/**
	 * Prints the lines on the M36's paper. The lines carry their copy number (M36Print passes the
	 * number of copies first, and 2 or 10 as third argument, presumably a timeout in seconds).
	 */
	public void printSlip(int copies, List<MPosPrintLine> lines, int timeout,
			BasicReaderListeners.PrintListener listener) {
		if (!isConnected()) { listener.onError(ERR_LINK, NO_LINK); return; }
		if (!deviceName.contains("M36-")) { listener.onError(NOT_SUPPORTED, "设备不支持打印"); return; }
		if (paperOut) { listener.onError(OUT_OF_PAPER, "打印机缺纸"); return; }
		if (printerFault) { listener.onError(PRINT_ERROR, "打印出错"); return; }
		for (MPosPrintLine line : lines) {
			paper.add(line.toString());
		}
		listener.onPrintSucc();
	}

	private static String name(boolean sm4, String kind, int master, int index) {
		return (sm4 ? "SM4" : "DES") + kind + (master & 0xFF) + "/" + (index & 0xFF);
	}

	/** Keeps a key given as 16 bytes (plain for a master key, else under its master key) and its check value. */
	private String load(boolean sm4, String kind, int master, int index, byte[] key) {
		byte[] plain = Arrays.copyOf(key, 16);
		if (!kind.equals("M")) {
			byte[] masterKey = keys.get(name(sm4, "M", master, 0));
			if (masterKey == null) return "主密钥不存在";
			plain = ecb(false, sm4, masterKey, plain);
		}
		byte[] check = ecb(true, sm4, plain, new byte[sm4 ? 16 : 8]);
		if (key.length <= 16 || key.length - 16 > check.length
				|| !Arrays.equals(Arrays.copyOf(check, key.length - 16), Arrays.copyOfRange(key, 16, key.length))) {
			return "密钥校验值错误";
		}
		keys.put(name(sm4, kind, master, index), plain);
		return null;
	}

	private String waitForDigits(int seconds) {
		cancelled = false;
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (typedPin == null && !cancelled && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				cancelled = true;
			}
		}
		return cancelled ? null : typedPin;
	}

	private void noDigits(BasicReaderListeners.InputPinListener listener) {
		if (cancelled) listener.onError(CANCELLED, "交易取消"); else listener.onError(TIMEOUT, "输入超时");
	}

	private static byte[] pinField(boolean sm4, String pin, String cardNo) {
		int digits = sm4 ? 32 : 16;
		StringBuilder field = new StringBuilder(String.format("0%X%s", pin.length(), pin));
		while (field.length() < digits) field.append('F');
		String account = cardNo == null ? "" : cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
		byte[] block = Hex.decode(field.toString());
		byte[] pan = Hex.decode(String.format("%" + digits + "s", account).replace(' ', '0'));
		for (int i = 0; i < block.length; i++) block[i] ^= pan[i];
		return block;
	}

	private static byte[] ecb(boolean encrypt, boolean sm4, byte[] key, byte[] data) {
		BlockCipher engine = sm4 ? new SM4Engine() : new DESedeEngine();
		engine.init(encrypt, new KeyParameter(key));
		byte[] out = data.clone();
		int size = engine.getBlockSize();
		for (int i = 0; i + size <= out.length; i += size) engine.processBlock(out, i, out, i);
		return out;
	}

	private static byte[] mac(boolean sm4, byte[] key, byte[] data) {
		Mac mac = sm4 ? new CBCBlockCipherMac(new SM4Engine(), 128) : new ISO9797Alg3Mac(new DESEngine());
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}
}
