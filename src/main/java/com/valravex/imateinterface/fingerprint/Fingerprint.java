/*
 * Forwards fingerprint calls to one driver chosen by fingerprintSetModel. Models 1 and 2 pick
 * their own drivers; any other value picks the default, which a new instance also starts with.
 * setDataType reaches only the driver current at the time, so call it after choosing a model.
 */
package com.valravex.imateinterface.fingerprint;

/**
 * 指纹设备：根据机型选择指纹模块驱动，并把调用转给它
 */
public class Fingerprint {
	/** 中正指纹模块（默认） */
	public static final int NEW_ZHONGZHENG = 0;
	/** 中正国密指纹模块 */
	public static final int GM_ZHONGZHENG = 1;
	/** 接在iMate串口上的中正指纹模块 */
	public static final int EXT_ZHONGZHENG = 2;

	private FingerprintInterface fingerprint = new FingerprintNewZhongZheng();

	/**
	 * 设置指纹机型
	 */
	public void fingerprintSetModel(int model) {
		switch (model) {
			case GM_ZHONGZHENG:
				fingerprint = new FingerprintGMZhongZheng();
				break;
			case EXT_ZHONGZHENG:
				fingerprint = new ExtFingerZhongzheng();
				break;
			default:
				fingerprint = new FingerprintNewZhongZheng();
				break;
		}
	}

	public void setDataType(int type) {
		fingerprint.setDataType(type);
	}

	public void powerOn() throws Exception {
		fingerprint.powerOn();
	}

	public String getVersion() throws Exception {
		return fingerprint.getVersion();
	}

	public String takeFingerprintFeature() throws Exception {
		return fingerprint.takeFingerprintFeature();
	}

	public void cancel() {
		fingerprint.cancel();
	}
}
