/*
 * Drives a pinpad over the shared Bluetooth link by building command frames and exchanging them
 * through the BluetoothThread singleton. Each command first calls deviceTest, then fills a frame
 * whose byte 0 is 0x90 and byte 1 selects the operation: 0 master key, 1 working key, 2 PIN block,
 * 3 plain PIN, 4 MAC, 5 encrypt, 6 hash. A non-positive return from sendReceive counts as a failed
 * exchange, and a nonzero first reply byte counts as a rejected command. Any payload follows that
 * status byte. Several interface methods do nothing or return null.
 */
package com.valravex.imateinterface.pinpad;

import android.os.Handler;

import com.valravex.imateinterface.BluetoothThread;

public class HxPinpad implements PinpadInterface {

	/**
	 * Has no effect, and the value is not stored.
	 */
	@Override
	public void setKeyMode(int keyMode) {

	}

	/**
	 * Sends nothing to the device, so it succeeds exactly when deviceTest passes; powerOff and
	 * reset behave the same way.
	 */
	@Override
	public void powerOn() throws Exception {
		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}

	}

	@Override
	public void powerOff() throws Exception {
		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}

	}

	@Override
	public void reset(boolean autoClose) throws Exception {
		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}

	}

	@Override
	public byte[] getSerialNo() throws Exception {
		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}
		// The serial number comes from the Bluetooth layer, not from a pinpad frame, and is
		// returned in the platform default charset.
		String SerialStr = BluetoothThread.getInstance().deviceSerialNumber();
		return SerialStr.getBytes();
	}

	@Override
	public byte[] getVersion() throws Exception {
		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}
		String VersionStr = BluetoothThread.getInstance().deviceVersion();
		return VersionStr.getBytes();
	}

	@Override
	public void updateMasterKey(int algorithm, int index, byte[] key, int keyLen)
			throws Exception {
		// Encrypts the plain key on the device with type 2 and KeyIndex -1, which encrypt sends as
		// 0xFF, then downloads the ciphertext; its length must again be 8, 16 or 24, or
		// downloadMasterKey throws.
		byte[] cipherkey = encrypt(algorithm, 2, index, -1, key, keyLen);
		downloadMasterKey(algorithm, index, cipherkey, cipherkey.length);
	}

	@Override
	public void downloadMasterKey(int algorithm, int index, byte[] key,
			int keyLen) throws Exception {
		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}

		if (keyLen != 8 && keyLen != 16 && keyLen != 24) {
			throw new Exception("密钥长度错误1");
		}

		// Algorithm 0 accepts only an 8-byte key, while other algorithms accept 8, 16 or 24 bytes.
		if (algorithm == 0 && keyLen != 8) {
			throw new Exception("密钥长度错误2");
		}
		byte[] recData = new byte[50];

		byte[] sendData = new byte[50];
		sendData[0] = (byte) (0x90);

		sendData[1] = (byte) (0);
		sendData[2] = (byte) index;
		System.arraycopy(key, 0, sendData, 3, keyLen);
		// An 8-byte key is written twice so bytes 3..18 are always filled. For example, key K goes
		// to 3..10 and again to 11..18, giving a 19-byte frame; a 24-byte key gives 27 bytes.
		if (keyLen == 8)
			System.arraycopy(key, 0, sendData, 11, keyLen);
		int ret = BluetoothThread.getInstance().sendReceive(sendData, 3 + Math.max(keyLen, 16),
				recData, 1);
		if (ret <= 0) {

			throw new Exception("Pinpad通讯失败");
		}
		// Only status 0 counts as success, and no payload is read from the reply.
		if (recData[0] != 0) {
			throw new Exception("不支持该功能");
		}
	}

	@Override
	public void downloadMacKey(int algorithm, int index, int macTy,
			byte[] mackey, int mackeyLen) throws Exception {
		throw new Exception("不支持此功能");
	}

	@Override
	public void downloadWorkingKey(int algorithm, int index, int pinTy,
			byte[] pinkey, int pinkeyLen) throws Exception {
		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}

		if (pinkeyLen != 8 && pinkeyLen != 16 && pinkeyLen != 24) {
			throw new Exception("密钥长度错误1");
		}
		byte[] recData = new byte[50];

		byte[] sendData = new byte[50];
		sendData[0] = (byte) (0x90);
		// Value 1 selects the working-key download; byte 3 carries pinTy after the index.
		sendData[1] = (byte) (1);
		sendData[2] = (byte) index;
		sendData[3] = (byte) pinTy;

		// The header here is 4 bytes (adding pinTy), so the key starts at 4 and the frame is 4 +
		// 16 = 20 bytes, or 28 for a 24-byte key.
		System.arraycopy(pinkey, 0, sendData, 4, pinkeyLen);
		if (pinkeyLen == 8)
			System.arraycopy(pinkey, 0, sendData, 12, pinkeyLen);
		int ret = BluetoothThread.getInstance().sendReceive(sendData, 4 + Math.max(pinkeyLen, 16),
				recData, 1);
		if (ret <= 0) {

			throw new Exception("Pinpad通讯失败");
		}
		if (recData[0] != 0) {
			throw new Exception("不支持该功能");
		}
	}

	@Override
	public byte[] inputPinblock(int algorithm, boolean online, int index,
			int pinTy, String cardNo, int minLen, int timeout) throws Exception {
		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}

		// Twelve ASCII zeros fill the account field, bytes 8 to 19, and remain there when cardNo
		// is null.
		String nullAccount = "000000000000";
		// Numbers shorter than 13 characters are refused so that 12 digits exist before the last
		// one; a null number skips the check.
		if (cardNo != null && cardNo.length() < 13)
			throw new Exception("卡号/帐号长度错误");
		byte[] recData = new byte[50];

		byte[] sendData = new byte[50];
		sendData[0] = (byte) (0x90);
		sendData[1] = (byte) (2);
		sendData[2] = (byte) algorithm;
		sendData[3] = (byte) index;
		sendData[4] = (byte) pinTy;
		// minLen fills both bytes 5 and 6, and byte 7 holds the timeout cut to one byte.
		sendData[5] = (byte) minLen;
		sendData[6] = (byte) minLen;
		sendData[7] = (byte) timeout;
		System
				.arraycopy(nullAccount.getBytes(), 0, sendData, 8, nullAccount
						.length());

		if (cardNo != null) {
			// the 12 digits of the card number just before the check digit
			byte[] bCardNo = cardNo.getBytes();
			for (int i = 0; i < 12; i++) {
				// For a 16-digit number the index runs from 3 to 14; for a 13-digit number it runs
				// from 0 to 11.
				sendData[8 + i] = bCardNo[bCardNo.length + i + 3 - 16];

			}
		}

		// The frame is always 20 bytes, and the wait passed is timeout + 1.
		int ret = BluetoothThread.getInstance().sendReceive(sendData, 20,
				recData, timeout + 1);
		if (ret <= 0) {

			throw new Exception("Pinpad通讯失败");
		}
		if (recData[0] != 0) {
			throw new Exception("不支持该功能");
		}
		// A reply shorter than minLen with status 0 is read as a cancel; for example, minLen 4 and
		// ret 1 means only the status byte came back.
		if (ret < minLen && recData[0] == 0)
			throw new Exception("用户取消");

		// Algorithm 2 returns a 16-byte block and any other value returns 8 bytes, copied from
		// just after the status byte.
		int rlen = (algorithm == 2) ? 16 : 8;
		byte[] pinBlock = new byte[rlen];
		for (int i = 0; i < rlen; i++) {
			pinBlock[i] = recData[i + 1];
		}
		return pinBlock;
	}

	@Override
	public String getPinPlain(String cardNo, byte[] srcPin, byte[] desPin)
			throws Exception {
		// Always returns null and sends no frame.
		return null;
	}

	@Override
	public byte[] encrypt(int algorithm, int type, int index, int KeyIndex,
			byte[] data, int dataLen) throws Exception {
		// Checked before touching the link: a length of 20 fails, 24 passes, and 0 also passes.
		if (dataLen % 8 != 0 || dataLen > 248) {
			throw new Exception("数据长度错误");
		}

		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}

		// The check is needed because the cast alone would turn -2 into 0xFE; every negative index
		// is sent as 0xFF.
		byte indexKey = (byte) KeyIndex;
		if (KeyIndex < 0)
			indexKey = -1;
		byte[] recData = new byte[1044];

		byte[] sendData = new byte[1044];
		sendData[0] = (byte) (0x90);
		sendData[1] = (byte) (5);
		sendData[2] = (byte) algorithm;
		sendData[3] = (byte) type;
		sendData[4] = (byte) index;
		sendData[5] = (byte) indexKey;
		// The length is big-endian: 248 is sent as 0x00 followed by 0xF8.
		sendData[6] = (byte) (dataLen / 256);
		sendData[7] = (byte) (dataLen % 256);
		System.arraycopy(data, 0, sendData, 8, dataLen);
		int ret = BluetoothThread.getInstance().sendReceive(sendData,
				8 + dataLen, recData, 5);
		if (ret <= 0) {
			throw new Exception("Pinpad通讯失败");
		}
		if (recData[0] != 0) {
			throw new Exception("不支持该功能");
		}

		// ret counts the status byte, so a ret of 17 yields 16 result bytes.
		byte[] retData = new byte[ret - 1];
		for (int i = 0; i < ret - 1; i++)
			retData[i] = recData[i + 1];
		return retData;
	}

	@Override
	public byte[] hash(int hashalg, byte[] indata, int inlen) throws Exception {
		// Only a positive length is required here, and the data starts at byte 5, after the
		// algorithm and the two length bytes.
		if (inlen <= 0) {
			throw new Exception("数据长度错误");
		}

		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}

		byte[] recData = new byte[8 + 112];

		byte[] sendData = new byte[1044];
		sendData[0] = (byte) (0x90);
		sendData[1] = (byte) (6);
		sendData[2] = (byte) hashalg;
		sendData[3] = (byte) (inlen / 256);
		sendData[4] = (byte) (inlen % 256);
		System.arraycopy(indata, 0, sendData, 5, inlen);
		int ret = BluetoothThread.getInstance().sendReceive(sendData, 5 + inlen,
				recData, 5);
		if (ret <= 0) {
			throw new Exception("Pinpad通讯失败");
		}
		if (recData[0] != 0) {
			throw new Exception("不支持该功能");
		}

		byte[] retData = new byte[ret - 1];
		for (int i = 0; i < ret - 1; i++)
			retData[i] = recData[i + 1];
		return retData;
	}

	@Override
	public byte[] mac(int algorithm, int index, int KeyIndex, byte[] indata,
			int indatalen) throws Exception {
		// Allowing 4 to 246 bytes keeps the frame, 7 + indatalen, at no more than 253 bytes.
		if (indatalen < 4 || indatalen > 246) {
			throw new Exception("数据长度错误");
		}

		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}

		byte[] recData = new byte[8 + 112];

		byte[] sendData = new byte[1044];

		byte indexKey = (byte) KeyIndex;
		if (KeyIndex < 0)
			indexKey = -1;
		// Value 4 selects MAC; the frame carries algorithm, index and key index, then a big-endian
		// length.
		sendData[0] = (byte) (0x90);
		sendData[1] = (byte) (4);
		sendData[2] = (byte) algorithm;
		sendData[3] = (byte) index;
		sendData[4] = (byte) indexKey;
		sendData[5] = (byte) (indatalen / 256);
		sendData[6] = (byte) (indatalen % 256);
		System.arraycopy(indata, 0, sendData, 7, indatalen);
		int ret = BluetoothThread.getInstance().sendReceive(sendData,
				7 + indatalen, recData, 5);
		if (ret <= 0) {
			throw new Exception("Pinpad通讯失败");
		}
		if (recData[0] != 0) {
			throw new Exception("不支持该功能");
		}

		byte[] retData = new byte[ret - 1];
		for (int i = 0; i < ret - 1; i++)
			retData[i] = recData[i + 1];
		return retData;
	}

	@Override
	public void setKeyPressLisenner(Handler h) {

	}

	/**
	 * Skips deviceTest, so a busy device does not stop the cancel from reaching the Bluetooth
	 * layer.
	 */
	@Override
	public void cancel() {
		BluetoothThread.getInstance().cancel();
	}

	/**
	 * The checks run in order: the singleton must exist, then it must not be busy, then it must be
	 * connected, so a busy device is reported before the connection state is looked at.
	 */
	private void deviceTest() throws Exception {
		if (BluetoothThread.getInstance() == null) {

			throw new Exception("BluetoothThread未创建");
		}
		if (BluetoothThread.getInstance().deviceIsWorking()) {
			throw new Exception("设备忙");
		}

		else if (!BluetoothThread.getInstance().deviceIsConnecting()) {

			throw new Exception("设备没有连接");
		}
	}

	@Override
	public void setBaund(long BaudRate) {

	}

	@Override
	public byte[] inputPlainPin(int minLen, int timeout) throws Exception {
		try {
			this.deviceTest();
		} catch (Exception e) {
			throw e;
		}

		byte[] recData = new byte[50];

		byte[] sendData = new byte[50];
		sendData[0] = (byte) (0x90);
		// Value 3 requests plain PIN entry in a 5-byte frame: 0x90, 3, minLen twice, then the
		// timeout.
		sendData[1] = (byte) (3);

		sendData[2] = (byte) minLen;
		sendData[3] = (byte) minLen;
		sendData[4] = (byte) timeout;

		int ret = BluetoothThread.getInstance().sendReceive(sendData, 5,
				recData, timeout + 1);
		if (ret <= 0) {

			throw new Exception("Pinpad通讯失败");
		}
		if (recData[0] != 0) {
			throw new Exception("不支持该功能");
		}
		if (ret < minLen && recData[0] == 0)
			throw new Exception("用户取消");

		// Exactly minLen bytes after the status byte are returned, and any further reply bytes are
		// dropped.
		byte[] pinPlain = new byte[minLen];
		for (int i = 0; i < minLen; i++) {
			pinPlain[i] = recData[i + 1];
		}
		return pinPlain;

	}

	/**
	 * Has no effect, like setKeyPressLisenner and setBaund.
	 */
	@Override
	public void pinpadSetup(String init, byte[] resetStatus) {

	}

}
