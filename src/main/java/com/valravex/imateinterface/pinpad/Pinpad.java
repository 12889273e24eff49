/*
 * Forwards pin-pad calls to one PinpadInterface driver. setPinpadModel replaces the current
 * driver. Every other method passes its arguments unchanged and returns or throws what the driver
 * does. Before any model is set, and for any unknown model number, HxPinpad is used.
 */
package com.valravex.imateinterface.pinpad;

/**
 * 密码键盘：根据机型选择密码键盘驱动，并把调用转给它
 */
public class Pinpad {
	/** iMate内置密码键盘（默认） */
	public static final int HX_MODEL = 0;
	/** 接在iMate串口上的密码键盘 */
	public static final int START_MODEL = 1;
	/** 联迪M35密码键盘 */
	public static final int M35_MODEL = 2;
	/** 天喻密码键盘 */
	public static final int TY_MODEL = 3;

	/**
	 * Being created here means calls work before setPinpadModel is ever called.
	 */
	private PinpadInterface pinpad = new HxPinpad();

	/**
	 * 设置密码键盘机型，需要厂商SDK的驱动只在选中时创建
	 */
	public void setPinpadModel(int model) {
		// Each call creates a new driver, and the old one is dropped without any call to it,
		// including powerOff.
		switch (model) {
			case START_MODEL:
				pinpad = new StartPinpad();
				break;
			case M35_MODEL:
				pinpad = new M35Pinpad();
				break;
			case TY_MODEL:
				pinpad = new TYPinpad();
				break;
			default:
				pinpad = new HxPinpad();
				break;
		}
	}

	/**
	 * Goes to whichever driver is selected at call time, so a model change after powerOn leaves
	 * the new driver unpowered by this call.
	 */
	public void powerOn() throws Exception {
		pinpad.powerOn();
	}

	public void powerOff() throws Exception {
		pinpad.powerOff();
	}

	public void cancel() {
		pinpad.cancel();
	}

	public byte[] getSerialNo() throws Exception {
		return pinpad.getSerialNo();
	}

	public void downloadMasterKey(int type, int index, byte[] masterKey, int len) throws Exception {
		pinpad.downloadMasterKey(type, index, masterKey, len);
	}

	public void updateMasterKey(int type, int index, byte[] masterKey, int len) throws Exception {
		pinpad.updateMasterKey(type, index, masterKey, len);
	}

	public void downloadWorkingKey(int type, int masterIndex, int workingIndex, byte[] workingKey, int len) throws Exception {
		pinpad.downloadWorkingKey(type, masterIndex, workingIndex, workingKey, len);
	}

	public void downloadMacKey(int type, int masterIndex, int workingIndex, byte[] data, int len) throws Exception {
		pinpad.downloadMacKey(type, masterIndex, workingIndex, data, len);
	}

	/**
	 * The arguments are passed on as they are. Their meaning is defined by the selected driver.
	 */
	public byte[] inputPinblock(int type, boolean end, int keyIndex, int algorithm, String pan, int len, int timeout) throws Exception {
		return pinpad.inputPinblock(type, end, keyIndex, algorithm, pan, len, timeout);
	}

	public byte[] inputPlainPin(int pinLength, int timeout) throws Exception {
		return pinpad.inputPlainPin(pinLength, timeout);
	}

	public byte[] mac(int type, int masterIndex, int workingIndex, byte[] data, int len) throws Exception {
		return pinpad.mac(type, masterIndex, workingIndex, data, len);
	}

	public byte[] encrypt(int type, int type2, int dataType, int algorithm, byte[] data, int len) throws Exception {
		return pinpad.encrypt(type, type2, dataType, algorithm, data, len);
	}
}
