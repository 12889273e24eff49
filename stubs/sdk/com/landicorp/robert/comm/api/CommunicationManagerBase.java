// Stand-in for the Landi communication library (not served by any registry): only the nested
// enums used to open a device are given.
package com.landicorp.robert.comm.api;

public abstract class CommunicationManagerBase {

	public enum CommunicationMode {
		MODE_DUPLEX
	}

	public enum DeviceCommunicationChannel {
		BLUETOOTH
	}
}
