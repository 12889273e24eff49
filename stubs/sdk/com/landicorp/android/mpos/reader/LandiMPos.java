// Stand-in for the Landi mPOS SDK (not served by any registry): the reader entry point used by
// M35Pinpad and M36Print. Every call to the device is asynchronous in the real SDK: the result
// comes back through the listener given as last argument (the callers block on a latch until
// one of its callbacks runs).
package com.landicorp.android.mpos.reader;

import android.content.Context;

import com.landicorp.android.mpos.reader.model.ENCTYPT_TYPE_ENUM;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.List;

public class LandiMPos {
	private static LandiMPos instance;

	private final Context context;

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

	/** Nothing is ever connected through this stand-in. */
	public boolean isConnected() {
		return false;
	}

	public void openDevice(CommunicationManagerBase.CommunicationMode mode, DeviceInfo deviceInfo,
			BasicReaderListeners.OpenDeviceListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	/** The listener may be null (M35Pinpad passes null). */
	public void closeDevice(BasicReaderListeners.CloseDeviceListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	public void cancleTrade() {
		throw new UnsupportedOperationException("not yet");
	}

	public void getDeviceInfo(BasicReaderListeners.GetDeviceInfoListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	public void loadMasterKey(byte masterKeyIndex, byte[] key, BasicReaderListeners.LoadMasterKeyListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	public void loadPinKey(byte masterKeyIndex, byte pinKeyIndex, byte[] key,
			BasicReaderListeners.LoadPinKeyListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	public void loadMacKey(byte masterKeyIndex, byte macKeyIndex, byte[] key,
			BasicReaderListeners.LoadMacKeyListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	public void loadSm4Key(LoadKeyParameter parameter, BasicReaderListeners.LoadSm4KeyListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	public void inputPin(InputPinParameter parameter, BasicReaderListeners.InputPinListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	/** Plain PIN entry; M35Pinpad passes the same length as minimum and maximum. */
	public void inputPinForValraVex(int timeout, int minPinLen, ENCTYPT_TYPE_ENUM encryptType, int maxPinLen,
			BasicReaderListeners.InputPinListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	public void encrypeDataByMpos(byte[] data, byte masterKeyIndex, ENCTYPT_TYPE_ENUM encryptType,
			BasicReaderListeners.EnctyprDataByMposListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	public void decrypeDataByMpos(byte[] data, byte masterKeyIndex, ENCTYPT_TYPE_ENUM encryptType,
			BasicReaderListeners.DecryptDataByMposListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	/** MAC with the default key (M35Pinpad uses it only to probe the link). */
	public void calculateMac(byte[] data, BasicReaderListeners.CalcMacListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	public void calculateMac(byte[] data, ENCTYPT_TYPE_ENUM encryptType, byte macKeyIndex, byte masterKeyIndex,
			BasicReaderListeners.CalcMacListener listener) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * Prints the lines. M36Print passes 1 or the number of copies first, and 2 or 10 as third
	 * argument (presumably a timeout in seconds).
	 */
	public void printSlip(int copies, List<MPosPrintLine> lines, int timeout,
			BasicReaderListeners.PrintListener listener) {
		throw new UnsupportedOperationException("not yet");
	}
}
