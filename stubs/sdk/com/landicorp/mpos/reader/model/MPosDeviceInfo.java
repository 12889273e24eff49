// Stand-in for the Landi mPOS SDK (not served by any registry): the device information returned
// by LandiMPos.getDeviceInfo.
package com.landicorp.mpos.reader.model;

public class MPosDeviceInfo {
	/** Serial number, returned as bytes by M35Pinpad.getSerialNo. */
	public String pinpadSN;
	/** M35Pinpad.getVersion returns hardwareVer + "," + userSoftVer. */
	public String hardwareVer;
	public String userSoftVer;
}
