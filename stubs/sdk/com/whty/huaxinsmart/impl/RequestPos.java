// Stand-in for the WHTY (Tianyu) pinpad SDK (not served by any registry): the implementation of
// IRequestPosInterface, doing the pinpad's work itself and reporting each result to the callback
// given at construction before the request returns. connectDevice connects over SPP to the bonded
// device at that address when its name holds "TY", "Suppay" or "HXMP-"; the other requests need
// that link (else onReceiveError "01").
//
// Keys (3DES, one of each) come as 16 bytes followed by the key's check value (the start of its
// 3DES encryption of 8 zero bytes), which must match: the main key plain, the PIN and MAC keys
// encrypted (ECB) under it. pinBlock: ISO 9564 format 0 under the PIN key (no account: zeros);
// getMacWithMKIndex: ANSI X9.19 under the MAC key, data padded with zeros; both as upper-case hex.
//
// What a test or a user sets (static): typedPin, the digits typed on the keypad (null: nobody has
// typed yet, the entry waits for them until cancel() or a minute has passed); serialNumber and
// version, what getDeviceSN and getVersion answer.
package com.whty.huaxinsmart.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.whty.huaxinsmart.api.ICallBackPosInterface;
import com.whty.huaxinsmart.api.IRequestPosInterface;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class RequestPos implements IRequestPosInterface {
	public static volatile String typedPin = "123456";
	public static volatile String serialNumber = "TYSN0001";
	public static volatile String version = "TY-V1.2";

	private final Context context;
	private final ICallBackPosInterface callBack;
	private String deviceType;
	private volatile BluetoothSocket socket;
	private volatile boolean cancelled;
	private byte[] mainKey, pinKey, macKey;

	public RequestPos(Context context, ICallBackPosInterface callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	/** Only records the device type. */
	@Override
	public void initDevice(String deviceType) {
		this.deviceType = deviceType;
	}

	/** True while the link connectDevice made is up. */
	@Override
	public boolean isConnected() {
		try {
			return socket != null && socket.getInputStream().available() >= 0;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void connectDevice(String address) {
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			String name = device.getName();
			if (device.getAddress().equals(address) && name != null
					&& (name.contains("TY") || name.contains("Suppay") || name.contains("HXMP-"))) {
				try {
					BluetoothSocket s = device.createRfcommSocketToServiceRecord(
							UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					s.connect();
					socket = s;
				} catch (IOException e) {
					break;
				}
				callBack.onConnectedDevice(true);
				return;
			}
		}
		callBack.onConnectedDevice(false);
	}

	/** Ends a PIN entry waiting for digits. */
	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public String getDeviceSN() {
		return linked() ? serialNumber : null;
	}

	@Override
	public String getVersion() {
		return linked() ? version : null;
	}

	@Override
	public void updateMainKey(byte[] mainKey) {
		if (!linked()) return;
		byte[] plain = plainKey(null, mainKey);
		if (plain != null) this.mainKey = plain;
		callBack.onUpdateMainKey(plain != null);
	}

	/** Reports for each of the three keys whether it was given and taken. */
	@Override
	public void setWorkingKey(byte[] pinKey, byte[] trackKey, byte[] macKey) {
		if (!linked()) return;
		byte[] pin = working(pinKey), track = working(trackKey), mac = working(macKey);
		if (pin != null) this.pinKey = pin;
		if (mac != null) this.macKey = mac;
		callBack.onUpdateWorkingKey(new boolean[] {pin != null, track != null, mac != null});
	}

	/** The pinpad beeps; nothing is kept. */
	@Override
	public void beep() {
	}

	@Override
	public void pinBlock(String account, String prompt) {
		if (!linked()) return;
		if (pinKey == null) { callBack.onReceiveError("02", "PIN密钥不存在"); return; }
		cancelled = false;
		long end = System.currentTimeMillis() + 60000;
		while (typedPin == null && !cancelled && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				cancelled = true;
			}
		}
		String pin = typedPin;
		if (cancelled || pin == null) { callBack.onReceiveError("03", cancelled ? "用户取消" : "输入超时"); return; }
		StringBuilder field = new StringBuilder(String.format("0%X%s", pin.length(), pin));
		while (field.length() < 16) field.append('F');
		byte[] block = Hex.decode(field.toString());
		byte[] pan = Hex.decode(String.format("%16s", account == null ? ""
				: account.substring(account.length() - 13, account.length() - 1)).replace(' ', '0'));
		for (int i = 0; i < 8; i++) block[i] ^= pan[i];
		callBack.onPinBlock(Hex.toHexString(des(true, pinKey, block)).toUpperCase());
	}

	/** TYPinpad passes master key index 0; there is one MAC key. */
	@Override
	public void getMacWithMKIndex(int masterKeyIndex, byte[] data) {
		if (!linked()) return;
		if (macKey == null) { callBack.onReceiveError("02", "MAC密钥不存在"); return; }
		Mac mac = new ISO9797Alg3Mac(new DESEngine());
		mac.init(new KeyParameter(macKey));
		mac.update(data, 0, data.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		callBack.onUpdateMac(Hex.toHexString(out).toUpperCase());
	}

	private boolean linked() {
		if (isConnected()) return true;
		callBack.onReceiveError("01", "设备未连接");
		return false;
	}

	private byte[] working(byte[] key) {
		return key == null || mainKey == null ? null : plainKey(mainKey, key);
	}

	/** The plain key of 16 bytes (under master when given) and check value; null when the check value is wrong. */
	private static byte[] plainKey(byte[] master, byte[] key) {
		byte[] plain = Arrays.copyOf(key, 16);
		if (master != null) plain = des(false, master, plain);
		byte[] check = des(true, plain, new byte[8]);
		if (key.length <= 16 || key.length > 24
				|| !Arrays.equals(Arrays.copyOf(check, key.length - 16), Arrays.copyOfRange(key, 16, key.length))) {
			return null;
		}
		return plain;
	}

	private static byte[] des(boolean encrypt, byte[] key, byte[] data) {
		DESedeEngine engine = new DESedeEngine();
		engine.init(encrypt, new KeyParameter(key));
		byte[] out = data.clone();
		for (int i = 0; i + 8 <= out.length; i += 8) engine.processBlock(out, i, out, i);
		return out;
	}
}
