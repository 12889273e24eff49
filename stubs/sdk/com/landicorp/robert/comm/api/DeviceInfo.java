// Stand-in for the Landi communication library (not served by any registry): the device to open
// with LandiMPos.openDevice.
package com.landicorp.robert.comm.api;

public class DeviceInfo {
	private String name;
	private String identifier;
	private CommunicationManagerBase.DeviceCommunicationChannel devChannel;

	public void setName(String name) {
		this.name = name;
	}

	/** For Bluetooth, the device's MAC address. */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel devChannel) {
		this.devChannel = devChannel;
	}
}
