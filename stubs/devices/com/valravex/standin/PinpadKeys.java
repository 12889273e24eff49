// The keys and the key and PIN work of a pinpad, shared by the stand-ins of the iMate's built-in
// pinpad (IMatePinpad) and of the serial pinpad on its serial port (SerialPinpad): master keys by
// index, working keys that arrive encrypted under their master key (SecretUtils.DecryptWorkingKey),
// 3DES ECB encryption and decryption, X9.19 MACs over zero-padded data, and the ISO 9564 format 0
// pinblock of the digits the person types (SecretUtils.analogPinEncrypt). 8-byte keys are single
// DES keys, kept as K|K.
package com.valravex.standin;

import com.valravex.imateinterface.SecretUtils;
import com.valravex.imateinterface.UtilTools;

import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PinpadKeys {
    /** The digits the person types before Enter ("" presses Enter alone); null presses Cancel. */
    public volatile String typed = "";
    /** by master index * 256 + working index; working index 0xFF is the master key itself */
    private final Map<Integer, byte[]> keys = new ConcurrentHashMap<>();

    /** A master key loaded into the pinpad (as the bank does before it reaches the phone). */
    public void setMasterKey(int index, byte[] key) {
        keys.put(index * 256 + 0xFF, key.length == 8 ? concat(key, key) : key.clone());
    }

    void clear() {
        keys.clear();
    }

    /** The key by master and working index (0xFF: the master key); null when not loaded. */
    byte[] key(int master, int working) {
        return keys.get((master & 0xFF) * 256 + (working & 0xFF));
    }

    /** Decrypts a working key under its master key and keeps it; false without that master key. */
    boolean setWorkingKey(int master, int working, byte[] cipher) throws InvalidKeyException {
        byte[] masterKey = key(master, 0xFF);
        if (masterKey == null) {
            return false;
        }
        byte[] plain = UtilTools.HexString2Bytes(SecretUtils.DecryptWorkingKey(
                UtilTools.Bytes2HexString(masterKey), UtilTools.Bytes2HexString(cipher)));
        keys.put((master & 0xFF) * 256 + (working & 0xFF), plain.length == 8 ? concat(plain, plain) : plain);
        return true;
    }

    static byte[] crypt(boolean encrypt, byte[] key, byte[] data) throws InvalidKeyException {
        SecretUtils.setParam(UtilTools.Bytes2HexString(key));
        return encrypt ? SecretUtils.encryptECBMode(true, data) : SecretUtils.decryptECBMode(true, data);
    }

    /** X9.19: single DES CBC under the left key, then decrypt under the middle, encrypt under the right. */
    static byte[] mac(byte[] key, byte[] data) throws InvalidKeyException {
        String hex = UtilTools.Bytes2HexString(key);
        byte[] block = new byte[8];
        SecretUtils.setParam(hex.substring(0, 16));
        for (int i = 0; i < data.length; i += 8) {
            for (int j = 0; j < 8 && i + j < data.length; j++) {
                block[j] ^= data[i + j];
            }
            block = SecretUtils.encryptECBMode(false, block);
        }
        SecretUtils.setParam(hex.substring(16, 32));
        block = SecretUtils.decryptECBMode(false, block);
        SecretUtils.setParam(hex.length() == 48 ? hex.substring(32) : hex.substring(0, 16));
        return SecretUtils.encryptECBMode(false, block);
    }

    /** The pinblock of the typed digits with the 12 account digits, or null on Cancel or an empty entry. */
    byte[] pinblock(byte[] key, String account) throws InvalidKeyException {
        String pin = typed;
        if (pin == null || pin.isEmpty()) {
            return null;
        }
        // analogPinEncrypt takes a whole card number and drops its last (check) digit
        return UtilTools.HexString2Bytes(SecretUtils.analogPinEncrypt(UtilTools.Bytes2HexString(key), account + "0", pin));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
