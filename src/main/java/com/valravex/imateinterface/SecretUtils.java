/*
 * Supplies DES and triple-DES helpers for key and PIN handling: decrypting a working key,
 * computing a key check value, encrypting a PIN block and computing a MAC. Each public helper
 * first passes a hex key to setParam, which stores it in the static KEYSTR. The private ECB and
 * CBC routines then read that field through buildDesKey, so a key must be set before any cipher
 * call, and it stays in force for every later call until it is replaced. Hex strings are turned
 * into bytes on input and back into upper-case hex on output.
 */
package com.valravex.imateinterface;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 各种加密算法的通用方法
 */

public class SecretUtils {
	
	public SecretUtils() {
	}

	/**
	 * Hex form of the CBC initialisation vector; its 16 hex digits become the 8-byte IV, and only
	 * the CBC routines read it.
	 */
	private static String ivInfo = "0000000000000000";	//ECB模式下iv不参与运算
	/**
	 * Hex key read by every cipher routine; it is written only by setParam, which stores a fixed
	 * 32-digit default when given null.
	 */
	private static String KEYSTR = null;

    /**
     * 设置CBC算法的IV因子
     */
    public static void setIVinfo(String iv) {
        ivInfo = iv;
    }
    
    /**
	 * 串行加密，密钥使用固定提前设定的KEYSTR。 ECB模式，不做填充，数据须由外部填充。
	 *
	 * @param is3Des
	 *            选择的算法是单倍长还是横倍长，true为横倍长3DES，false为单倍长DES
	 * @param src
	 *            要加密的输入数据
	 * @return 加密后的数据
	 */
	public static byte[] encryptECBMode(Boolean is3Des, byte[] src) {
		String Algorithm = "DESede/ECB/NoPadding"; // 定义 加密算法,可用

		// Because && binds tighter than ||, plain DES is used when is3Des is false or when the
		// stored key has 16 hex digits; a 32- or 48-digit key with is3Des true runs DESede.
		if (!is3Des || KEYSTR != null && KEYSTR.length() == 16) {	// 单倍长密钥的3DES即DES
			Algorithm = "DES/ECB/NoPadding";
		} 
		// Any failure, including the bad key length that buildDesKey reports, is printed and the
		// method returns null instead of throwing; with NoPadding, src must be a multiple of 8
		// bytes.
		try {
			// 生成密钥
			SecretKey deskey = new SecretKeySpec(buildDesKey(KEYSTR), Algorithm);

			// 加密
			Cipher c1 = Cipher.getInstance(Algorithm);
			c1.init(Cipher.ENCRYPT_MODE, deskey);
			return c1.doFinal(src);
		} catch (javax.crypto.NoSuchPaddingException e1) {
			e1.printStackTrace();
		} catch (java.security.NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * 串行解密，密钥使用固定提前设定的KEYSTR。
	 *
	 * @param is3Des
	 *            选择的算法是单倍长还是横倍长，true为横倍长3DES，false为单倍长DES
	 * @param src
	 *            要解密的输入数据
	 * @return 解密后的数据
	 */
	public static byte[] decryptECBMode(Boolean is3Des, byte[] src) {
		String Algorithm = "DESede/ECB/NoPadding"; // 定义 加密算法,可用

		if (!is3Des || KEYSTR != null && KEYSTR.length() == 16) {	// 单倍长密钥的3DES即DES
			Algorithm = "DES/ECB/NoPadding";
		}

		try {
			// 生成密钥
			SecretKey deskey = new SecretKeySpec(buildDesKey(KEYSTR), Algorithm);
			// 解密
			Cipher c1 = Cipher.getInstance(Algorithm);
			c1.init(Cipher.DECRYPT_MODE, deskey);
			// 解密
			return c1.doFinal(src);
		} catch (javax.crypto.NoSuchPaddingException e2) {
			e2.printStackTrace();
		} catch (java.security.NoSuchAlgorithmException e2) {
			e2.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return null;
	}
	
	/**
	 * CBC加密(DES/CBC/NoPadding)，密钥使用固定提前设定的KEYSTR
	 * @param is3Des
	 * 				选择的算法是单倍长还是横倍长，true为横倍长3DES，false为单倍长DES
	 * @param data
	 * 				要加密的数据
	 * @return 加密后的数据
	 */
	private static byte[] encryptCBCMode(Boolean is3Des, byte[] data) {
		String Algorithm = "DESede/CBC/NoPadding"; // 定义 加密算法,可用
		String TDES = "DESede";
		if (!is3Des) {
			Algorithm = "DES/CBC/NoPadding";
			TDES = "DES";
		}

		try {
			// 生成密钥
			KeySpec dks = null;
			// DESKeySpec reads only the first 8 key bytes, so the single-DES branch uses the
			// leftmost part of a longer stored key; DESedeKeySpec reads the first 24 bytes and
			// rejects anything shorter.
			if (!is3Des) {	//单倍长
				dks = new DESKeySpec(buildDesKey(KEYSTR));
			} else {
				dks = new DESedeKeySpec(buildDesKey(KEYSTR));
			}
			// 生成密钥工厂，把DESKeySpec 转换成SecretKey
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(TDES);
			SecretKey secretKey = keyFactory.generateSecret(dks);

			// Cipher是加密和解密类
			Cipher cipher = Cipher.getInstance(Algorithm);
			// 设置向量
			IvParameterSpec param = new IvParameterSpec(HexString2Bytes(ivInfo));

			// 初始化Cipher
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, param);

			// 加密
			byte[] encryptedData = cipher.doFinal(data);
			return encryptedData;
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the ECB routines, failures here are rethrown as an unchecked
			// RuntimeException, so analogMacBy3Des passes them on to its own caller.
			throw new RuntimeException("CBC-DES算法，加密数据出错!");
		}
	}

	/**
	 * CBC解密(DES/CBC/NoPadding)，密钥使用固定提前设定的KEYSTR
	 * 
	 * @param is3Des
	 *            选择的算法是单倍长还是横倍长，true为横倍长3DES，false为单倍长DES
	 * @param data
	 *            要解密的数据
	 * @return 解密后的数据
	 */
	private static byte[] decryptCBCMode(Boolean is3Des, byte[] data) {
		String Algorithm = "DESede/CBC/NoPadding"; // 定义 加密算法,可用
		String TDES = "DESede";
		if (!is3Des) {
			Algorithm = "DES/CBC/NoPadding";
			TDES = "DES";
		}

		try {
			// 生成密钥
			KeySpec dks = null;
			if (!is3Des) {	//单倍长
				dks = new DESKeySpec(buildDesKey(KEYSTR));
			} else {
				dks = new DESedeKeySpec(buildDesKey(KEYSTR));
			}
			// 生成密钥工厂，把DESKeySpec 转换成SecretKey
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(TDES);
			SecretKey secretKey = keyFactory.generateSecret(dks);

			// Cipher是加密和解密类
			Cipher cipher = Cipher.getInstance(Algorithm);
			// 设置向量
			IvParameterSpec param = new IvParameterSpec(HexString2Bytes(ivInfo));
			// 初始化Cipher
			cipher.init(Cipher.DECRYPT_MODE, secretKey, param);
			// 解密
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("CBC-DES算法，解密数据出错!");
		}
	}

	/************************************************** 相关方法 *************************************************/
	
	/**
	 * 解密工作密钥
	 * @param PlainKey 				根密钥
	 * @param ciphertextWorkingKey	密文工作密钥
	 * @return	明文工作密钥
	 * @throws InvalidKeyException
	 */
	public static String DecryptWorkingKey(String PlainKey, String ciphertextWorkingKey) throws InvalidKeyException {

		//设置密钥
		setParam(PlainKey);

		//解密
		byte[] plainWorkingKey = SecretUtils.decryptECBMode(true,HexString2Bytes(ciphertextWorkingKey));

		// The ciphertext is decrypted in ECB mode under the root key (DES for a 16-digit root key,
		// otherwise 3DES); for example, a 32-digit working key is two 8-byte blocks and comes back
		// as 32 upper-case hex digits.
		return Bytes2HexString(plainWorkingKey);
	}
	
	/**
	 * 计算密钥Checkvalue，根据公式RESULT = ENCRY(KEY,”0000000000000000”)
	 * @param plainKey	明文密钥
	 * @return	密钥校验值
	 * @throws InvalidKeyException
	 */
	public static String getCheckValueOfKey(String plainKey) throws InvalidKeyException {
		byte[] data = new byte[8];	//8字节全0

		//设置DES密钥
		setParam(plainKey);

		//加密运算
		byte[] checkValue = encryptECBMode(true,data);

		return Bytes2HexString(checkValue);
	}

	/**
	 * 模拟Iso9564Format0格式加密pinblock
	 * @param pinKey	用于加密pin的明文密钥
	 * @param cardNo	卡号
	 * @param pinData	pin
	 * @return	加密后的pinblock
	 * @throws InvalidKeyException
	 */
	public static String analogPinEncrypt(String pinKey, String cardNo, String pinData) throws InvalidKeyException {
		//Pin补F
		byte[] xorPin = HexString2Bytes(String.format("%02d%-14s", pinData.length(), pinData).replace(' ', 'F'));
		//PAN取值，前置补0，去掉最右侧的校验位
		byte[] xorPan = HexString2Bytes(String.format("0000%12s", cardNo.substring(cardNo.length()-13, cardNo.length()-1)));

		//xor后的PinBlock
		byte[] xorData = new byte[8];

		//异或计算
		for(int i=0;i<8;i++)
			xorData[i] = (byte)(xorPin[i] ^ xorPan[i]);

		//设置DES密钥
		setParam(pinKey);
		//加密运算
		byte[] pinBytes = encryptECBMode(true,xorData);

		// Example: PIN "123456" gives "06123456FFFFFFFF", and card number "1234567890123456" gives
		// "0000456789012345" (the twelve digits before the last one, which is dropped). The two
		// 8-byte blocks are XORed and encrypted in ECB mode under pinKey, giving 16 hex digits.
		// cardNo needs at least 13 characters, or substring throws.
		return Bytes2HexString(pinBytes);
	}

	/**
	 * 模拟计算MAC：先做单倍长CBC-DES加密，取最后8字节用中间密钥ECB解密，再用右侧密钥ECB加密。
	 * @param macKey	明文mac密钥
	 * @param macData	mac运算域数据
	 * @return mac值
	 * @throws InvalidKeyException
	 */
	public static String analogMacBy3Des(String macKey, String macData) throws InvalidKeyException {
		// The key is split into 16-digit parts. A single-length key fills all three roles, a
		// double-length key reuses its left half as the right key, and a triple-length key gives
		// three distinct parts. Other lengths leave the parts null, but setParam(macKey) below
		// then throws InvalidKeyException first.
		String lkey = null;
		String mkey = null;
		String rkey = null;

		//单倍长密钥
		if (macKey.length() == 16) {
			lkey = mkey = rkey = macKey;
		//双倍长密钥
		} else if (macKey.length() == 32) {
			lkey = macKey.substring(0, 16);
			mkey = macKey.substring(16, 32);
			rkey = macKey.substring(0, 16);
		//三倍长密钥
		} else if (macKey.length() == 48) {
			lkey = macKey.substring(0, 16);
			mkey = macKey.substring(16, 32);
			rkey = macKey.substring(32, 48);
		}

		//获取macData的字节数组
		byte[] inMacData = null;
		// getBytes uses the platform default charset, so macData is processed as encoded text, not
		// parsed as hex.
		inMacData = macData.getBytes();

		//byte[]侯补00，为了MAC计算时8字节对齐
		if (inMacData.length % 8 != 0) {
			// Zero-fill to the next multiple of 8; for example, 13 bytes get 3 zero bytes to make
			// 16, and data that is already aligned gets no padding.
			int iFillLen = 8 - (inMacData.length % 8);
			byte[] tmp = new byte[inMacData.length + iFillLen];
			Arrays.fill(tmp, (byte)0x00);
			System.arraycopy(inMacData, 0, tmp, 0, inMacData.length);
			inMacData = tmp;
		}

		//CBC方式加密
		setParam(macKey);
		// Single-DES CBC over the stored full key uses only its first 8 bytes, the left part; the
		// last 8-byte block of the output carries the chained result over all of the data.
		byte[] cbcEncryptReturn = encryptCBCMode(false,inMacData);
		byte[] ecbDecryptData = Arrays.copyOfRange(cbcEncryptReturn, cbcEncryptReturn.length-8, cbcEncryptReturn.length);

		//ECB方式解密
		setParam(mkey);
		// Decrypting with the middle key and re-encrypting with the right key applies triple-DES
		// strength to the final block only; with a single-length key the two steps cancel out.
		byte[] ecbDecryptReturn = decryptECBMode(false,ecbDecryptData);

		//ECB方式加密
		setParam(rkey);
		byte[] ecbEncryptReturn = encryptECBMode(false,ecbDecryptReturn);

		return Bytes2HexString(ecbEncryptReturn);
	}
	/**************************************************************************************************************/
	
	/**
	 * 设置Key数据
	 * 如需要可用setParam方法提前设置密钥
	 * 
	 * @param keyStr
	 *            密钥数据的16进制String格式
	 */
	private static byte[] buildDesKey(String keyStr) throws UnsupportedEncodingException {
		if (null == keyStr) {
			return null;
		}

		if (keyStr.length() != 16 && keyStr.length() != 48) { // 非单倍长、三倍长
			// A double-length key K1K2 is expanded to K1K2K1, the 24 bytes DESede expects: 32 hex
			// digits give 16 bytes, and bytes 0-7 are then copied again into positions 16-23.
			if (keyStr.length() == 32) { // 横倍长，组合修改成3倍长
				byte[] keybytes = new byte[24];
				byte[] temp = HexString2Bytes(keyStr);
				System.arraycopy(temp, 0, keybytes, 0, 16);
				System.arraycopy(temp, 0, keybytes, 16, 8);
				return keybytes;
			} else {  //密钥不合法
				// Any other length is reported as UnsupportedEncodingException, which the ECB
				// routines turn into a null result and the CBC routines into a RuntimeException.
				throw new UnsupportedEncodingException();
			}
		} else { // 单倍长或三倍长，直接返回
			byte[] temp = HexString2Bytes(keyStr);
			return temp;
		}
	}
	
	/**
	 * 外部加密方法需要调用，判断密钥的合法性，不符合规范的无法进行加密
	 * 
	 * @param hexKeyStr
	 *            密钥的16进制String表示，长度为16、32或48；为null时使用全0密钥
	 */
	public static void setParam(String hexKeyStr) throws InvalidKeyException {
		if (hexKeyStr != null) {
			if (hexKeyStr.length() != 16 && hexKeyStr.length() != 32 && hexKeyStr.length() != 48) {
				throw new InvalidKeyException("hexKeyStr.length() is wrong,didn't equal 16 , 32 or 48");
			} else {
				KEYSTR = hexKeyStr;
			}
		} else {
			KEYSTR = "00000000000000000000000000000000";
		}
	}
	
	public static String Bytes2HexString(byte[] b) {
		String ret = "";
	        for (int i = 0; i < b.length; i++) {
	                // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
	                // "ffffffff"; a single digit gets a leading zero so every byte takes two
	                // characters.
	                String hex = Integer.toHexString(b[i] & 0xFF);
	                if (hex.length() == 1) {
	                        hex = '0' + hex;
	                }
	                ret += hex.toUpperCase();
	        }
	        return ret;
	}

	private static byte[] HexString2Bytes(String src){
	   int length = src.length();
	   byte[] ret = new byte[length/2];
	   byte[] tmp = src.getBytes();
	   
	   for(int i = 0 ; i < length / 2 ; i++){
		   ret[i] = uniteBytes(tmp[i * 2],tmp[i * 2 + 1]);
	   }
	   return ret;
   }
	
	private static byte uniteBytes(byte src0, byte src1) {
	    // Byte.decode reads one hex digit as 0-15; the first is shifted into the high nibble and
	    // XOR joins the two, so 'A','5' give 0xA0 ^ 0x05 = 0xA5. A non-hex character throws
	    // NumberFormatException, and with an odd-length string the last character is ignored.
	    byte _b0 = Byte.decode("0x" + new String(new byte[]{src0})).byteValue();
	    _b0 = (byte)(_b0 << 4);
	    byte _b1 = Byte.decode("0x" + new String(new byte[]{src1})).byteValue();
	    byte ret = (byte)(_b0 ^ _b1);
	    return ret;
	}
}
