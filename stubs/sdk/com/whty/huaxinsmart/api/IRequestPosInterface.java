// Stand-in for the WHTY (Tianyu) pinpad SDK (not served by any registry): the requests made to
// the pinpad. Results are not returned but reported through the ICallBackPosInterface given to
// RequestPos; TYPinpad reads them right after each call returns, so a result counts only if the
// callback has run before the call returns.
package com.whty.huaxinsmart.api;

public interface IRequestPosInterface {

	/** TYPinpad passes "BlueToothDevice". */
	void initDevice(String deviceType);

	boolean isConnected();

	/** Reports through onConnectedDevice(boolean). */
	void connectDevice(String address);

	void cancel();

	String getDeviceSN();

	String getVersion();

	/** Reports through onUpdateMainKey(boolean). */
	void updateMainKey(byte[] mainKey);

	/**
	 * Each key may be null (TYPinpad sets only one of them). Reports through
	 * onUpdateWorkingKey(boolean[]).
	 */
	void setWorkingKey(byte[] pinKey, byte[] trackKey, byte[] macKey);

	void beep();

	/** Reports the PIN block as a hex string through onPinBlock(String); account may be null. */
	void pinBlock(String account, String prompt);

	/** Reports the MAC as a hex string through onUpdateMac(String). */
	void getMacWithMKIndex(int masterKeyIndex, byte[] data);
}
