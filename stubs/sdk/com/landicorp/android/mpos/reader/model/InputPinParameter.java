// Stand-in for the Landi mPOS SDK (not served by any registry): the parameters of an encrypted
// PIN entry (LandiMPos.inputPin).
package com.landicorp.android.mpos.reader.model;

public class InputPinParameter {
	private String cardNO;
	private byte timeout;
	private String amount;
	private int maxPinLen;
	private int minPinLen;
	private byte masterKeyIndex;
	private byte pinKeyIndex;
	private ENCTYPT_TYPE_ENUM encryptType;

	/** May be null (no account in the PIN block). */
	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	public void setTimeout(byte timeout) {
		this.timeout = timeout;
	}

	/** May be null (no amount shown). */
	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setMaxPinLen(int maxPinLen) {
		this.maxPinLen = maxPinLen;
	}

	public void setMinPinLen(int minPinLen) {
		this.minPinLen = minPinLen;
	}

	public void setMasterKeyIndex(byte masterKeyIndex) {
		this.masterKeyIndex = masterKeyIndex;
	}

	public void setPinKeyIndex(byte pinKeyIndex) {
		this.pinKeyIndex = pinKeyIndex;
	}

	public void setEncryptType(ENCTYPT_TYPE_ENUM encryptType) {
		this.encryptType = encryptType;
	}

	public String getCardNO() {
		return cardNO;
	}

	/** In seconds. */
	public byte getTimeout() {
		return timeout;
	}

	public byte getMasterKeyIndex() {
		return masterKeyIndex;
	}

	public byte getPinKeyIndex() {
		return pinKeyIndex;
	}

	public ENCTYPT_TYPE_ENUM getEncryptType() {
		return encryptType;
	}
}
