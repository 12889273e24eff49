// Stand-in for the Landi mPOS SDK (not served by any registry): the parameters of an SM4 key
// download (LandiMPos.loadSm4Key).
package com.landicorp.mpos.reader.model;

public class LoadKeyParameter {
	private SM4KeyTypeEnum keyType;
	private byte[] key;
	private byte masterKeyIndex;
	private byte keyID;

	public void setKeyType(SM4KeyTypeEnum keyType) {
		this.keyType = keyType;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setMasterKeyIndex(byte masterKeyIndex) {
		this.masterKeyIndex = masterKeyIndex;
	}

	public void setKeyID(byte keyID) {
		this.keyID = keyID;
	}

	public SM4KeyTypeEnum getKeyType() {
		return keyType;
	}

	public byte[] getKey() {
		return key;
	}

	public byte getMasterKeyIndex() {
		return masterKeyIndex;
	}

	public byte getKeyID() {
		return keyID;
	}
}
