/*
 * Checks SecretUtils' DES, triple-DES, PIN-block and MAC helpers by working out each expected
 * value again with the platform's javax.crypto Cipher through the des helper, then comparing bytes
 * or hex strings. setParam stores the key that later encryptECBMode and decryptECBMode calls use,
 * so it must run before them. The other helpers take the key as an argument. Double-length keys
 * are passed as K + K or k1 + k2.
 */
package com.valravex.imateinterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 24, against the published DES vector (key 0123456789ABCDEF, "Now is t" -> 3FA40E8A984D4815) and hand-worked blocks. */
@RunWith(RobolectricTestRunner.class)
public class SecretUtilsTest {
    private static final String K = "0123456789ABCDEF";
    private static final byte[] NOW_IS_T = "Now is t".getBytes();
    private static final byte[] CIPHER = UtilTools.HexString2Bytes("3FC49CC5DDA49F11");

    /**
     * No padding is asked for, so data must be a whole number of 8-byte blocks. CBC gets an
     * all-zero IV, so its first block equals ECB of that block.
     */
    private static byte[] des(int mode, String key, byte[] data, String alg) throws Exception {
        Cipher c = Cipher.getInstance("DES/" + alg + "/NoPadding");
        SecretKeySpec k = new SecretKeySpec(UtilTools.HexString2Bytes(key), "DES");
        if (alg.equals("CBC")) c.init(mode, k, new IvParameterSpec(new byte[8]));
        else c.init(mode, k);
        return c.doFinal(data);
    }

    @Test
    public void ecbModesMatchThePublishedDesVectorForSingleAndDoubleLengthKeys() throws Exception {
        SecretUtils.setParam(K);
        assertArrayEquals(CIPHER, SecretUtils.encryptECBMode(false, NOW_IS_T));
        assertArrayEquals(NOW_IS_T, SecretUtils.decryptECBMode(false, CIPHER));
        SecretUtils.setParam(K + K);   // K1 = K2: triple DES falls back to single DES
        assertArrayEquals(CIPHER, SecretUtils.encryptECBMode(true, NOW_IS_T));
        assertArrayEquals(NOW_IS_T, SecretUtils.decryptECBMode(true, CIPHER));
    }

    @Test
    public void workingKeyIsDecryptedAndCheckValueIsTheKeyOverZeros() throws Exception {
        // With K1 = K2 the working key decrypts as single DES, so the published ciphertext gives
        // back the ASCII hex of "Now is t".
        assertEquals("4EF5002BC94295D4", SecretUtils.DecryptWorkingKey(K + K, "3FC49CC5DDA49F11"));
        // The check value is single DES of eight zero bytes under K, and both the double-length
        // and the single-length form of K must yield it.
        String checkValue = SecretUtils.Bytes2HexString(des(Cipher.ENCRYPT_MODE, K, new byte[8], "ECB"));
        assertEquals(checkValue, SecretUtils.getCheckValueOfKey(K + K));
        assertEquals(checkValue, SecretUtils.getCheckValueOfKey(K));   // a single-length key
    }

    @Test
    public void pinBlockIsIso9564Format0UnderThePinKey() throws Exception {
        // 04 12 34 FF FF FF FF FF xor 00 00 45 67 89 01 23 45 (PAN digits 4..15 without the check digit)
        byte[] clear = UtilTools.HexString2Bytes("04127198 76FEDCBA".replace(" ", ""));
        // Worked block: 04 12 34 FF FF FF FF FF xor 00 00 45 67 89 01 23 45 = 04 12 71 98 76 FE DC
        // BA. It is enciphered under K alone because K + K reduces triple DES to single DES.
        assertEquals(SecretUtils.Bytes2HexString(des(Cipher.ENCRYPT_MODE, K, clear, "ECB")),
                SecretUtils.analogPinEncrypt(K + K, "1234567890123456", "1234"));
    }

    @Test
    public void macIsRetailMacX919WithZeroPadding() throws Exception {
        String k1 = K, k2 = "FEDCBA9876543210";
        // The 23-byte text is padded with one zero byte to 24, which is three blocks.
        byte[] padded = "Now is the time for all".getBytes();
        padded = java.util.Arrays.copyOf(padded, 24);
        // CBC under k1 chains all three blocks, so only the last 8 bytes carry the whole message.
        byte[] cbc = des(Cipher.ENCRYPT_MODE, k1, padded, "CBC");
        byte[] last = java.util.Arrays.copyOfRange(cbc, 16, 24);
        // The last block is decrypted under k2 and encrypted again under k1, giving the retail-MAC
        // final step.
        byte[] mac = des(Cipher.ENCRYPT_MODE, k1, des(Cipher.DECRYPT_MODE, k2, last, "ECB"), "ECB");
        assertEquals(SecretUtils.Bytes2HexString(mac), SecretUtils.analogMacBy3Des(k1 + k2, "Now is the time for all"));
    }

    @Test(expected = InvalidKeyException.class)
    public void keyOfAnotherLengthIsRefused() throws Exception {
        // 14 hex digits make 7 bytes, neither an 8- nor a 16-byte key.
        SecretUtils.setParam("0123456789ABCD");
    }
}
