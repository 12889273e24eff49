// Stand-in for the Landi mPOS SDK (not served by any registry): the algorithm family of a key,
// international (DES/3DES) or national (SM4).
package com.landicorp.android.mpos.reader.model;

public enum ENCTYPT_TYPE_ENUM {
	ENCRYPT_INTERNATION,
	ENCRYPT_NATIONNAL
}
