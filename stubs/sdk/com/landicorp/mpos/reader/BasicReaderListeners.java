// Stand-in for the Landi mPOS SDK (not served by any registry): the listeners through which
// LandiMPos reports the result of each asynchronous call. Exactly one callback runs per call:
// the ...Succ one, or onError with the SDK's error code and message.
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosDeviceInfo;

public class BasicReaderListeners {

	public interface OpenDeviceListener {
		void openSucc();

		void openFail();
	}

	/** Passed as null by M35Pinpad; no caller implements it. */
	public interface CloseDeviceListener {
		void closeSucc();
	}

	public interface GetDeviceInfoListener {
		void onError(int errCode, String message);

		void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);
	}

	public interface LoadMasterKeyListener {
		void onError(int errCode, String message);

		void onLoadMasterKeySucc();
	}

	public interface LoadPinKeyListener {
		void onError(int errCode, String message);

		void onLoadPinKeySucc();
	}

	public interface LoadMacKeyListener {
		void onError(int errCode, String message);

		void onLoadMacKeySucc();
	}

	public interface LoadSm4KeyListener {
		void onError(int errCode, String message);

		void onLoadSm4KeySucc();
	}

	public interface InputPinListener {
		void onError(int errCode, String message);

		void onInputPinSucc(byte[] pin);
	}

	public interface EnctyprDataByMposListener {
		void onError(int errCode, String message);

		void onEncryptDataByMposSucc(byte[] data);
	}

	public interface DecryptDataByMposListener {
		void onError(int errCode, String message);

		void onDecryptDataByMposSucc(byte[] data);
	}

	public interface CalcMacListener {
		void onError(int errCode, String message);

		void onCalcMacSucc(byte[] mac);
	}

	/** M36Print knows the error codes 36400 (print error), 36401 (out of paper) and 36355 (not supported). */
	public interface PrintListener {
		void onError(int errCode, String message);

		void onPrintSucc();
	}
}
