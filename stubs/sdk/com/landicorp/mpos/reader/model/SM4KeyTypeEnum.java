// Stand-in for the Landi mPOS SDK (not served by any registry): the kind of SM4 key to download.
package com.landicorp.mpos.reader.model;

public enum SM4KeyTypeEnum {
	SM4_KEYTYPE_MKEY,
	SM4_KEYTYPE_PIN,
	SM4_KEYTYPE_MAC
}
