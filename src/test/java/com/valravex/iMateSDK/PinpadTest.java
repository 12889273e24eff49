/*
 * Runs the Pinpad_* jobs of HXiMateSDK against the IMateStandIn's built-in pinpad and, under the
 * start model, against a SerialPinpad attached to serial port 0. Results are checked against the
 * same operation done locally with javax.crypto or SecretUtils. withKeys loads a master key and a
 * working key first, and the key stretching in des lets one helper cover single, double and
 * triple-length keys.
 */
package com.valravex.iMateSDK;

import com.valravex.DeviceTest;
import com.valravex.imateinterface.SecretUtils;
import com.valravex.imateinterface.pinpad.Pinpad;
import com.valravex.standin.IMateStandIn;
import com.valravex.standin.SerialPinpad;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static com.valravex.imateinterface.UtilTools.Bytes2HexString;
import static com.valravex.imateinterface.UtilTools.HexString2Bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The Pinpad_* jobs on the iMate's built-in pinpad (HxPinpad) and on the serial pinpad (StartPinpad). */
public class PinpadTest extends DeviceTest {
    private static final String CARD = "6222020200112233445";
    /**
     * All three keys are double length: MK is the master key, PK the working key sent under it and
     * NK the replacement master key; DATA is 16 ASCII bytes, two DES blocks.
     */
    private static final byte[] MK = HexString2Bytes("0123456789ABCDEFFEDCBA9876543210"),
            PK = HexString2Bytes("13579BDF2468ACE0F1E2D3C4B5A69788"),
            NK = HexString2Bytes("0F1E2D3C4B5A69788796A5B4C3D2E1F0"),
            DATA = "0123456789ABCDEF".getBytes();

    /**
     * JUnit builds a new test object for each test, so each test gets its own IMateStandIn.
     */
    private final IMateStandIn imate = new IMateStandIn();

    /** Connects and loads master key MK at index 2 and working key PK (sent under MK) at 2 / 1. */
    private HXiMateSDK withKeys() throws Exception {
        HXiMateSDK sdk = connect(imate);
        assertEquals(0, sdk.Pinpad_DownloadMasterKey(1, 2, MK, 16));
        assertEquals(0, sdk.Pinpad_DownloadWorkingKey(1, 2, 1, des(true, MK, PK), 16));
        return sdk;
    }

    @Test
    public void builtInPinpadPowersAndGivesTheIMatesSerialNumber() {
        HXiMateSDK sdk = connect(imate);
        assertEquals(0, sdk.Pinpad_PowerOn());
        assertEquals("SN20261216001", sdk.Pinpad_getSerialNo());
        assertEquals(0, sdk.Pinpad_PowerOff());
    }

    @Test
    public void pinblockIsFormat0OfTheTypedDigitsUnderTheWorkingKey() throws Exception {
        HXiMateSDK sdk = withKeys();
        // Format 0 XORs 06123456FFFFFFFF with 0000020011223344 byte by byte: 34^02 = 36, and
        // FF^11, FF^22, FF^33, FF^44 give EE, DD, CC, BB, so the block is 06123656EEDDCCBB.
        imate.pinpad.typed = "123456";
        // 06 123456 FF..FF  XOR  0000 + the account's 12 digits 020011223344, worked out by hand
        assertEquals(Bytes2HexString(des(true, PK, HexString2Bytes("06123656EEDDCCBB"))),
                sdk.Pinpad_getPin(1, true, 2, 1, CARD, 6, 5));
    }

    @Test
    public void macIsX919UnderTheWorkingKey() throws Exception {
        HXiMateSDK sdk = withKeys();
        String data = "PAY 100.00 CNY";
        // The 14-byte message is not a multiple of 8, so both sides must also agree on how the
        // last block is filled.
        assertEquals(SecretUtils.analogMacBy3Des(Bytes2HexString(PK), data),
                Bytes2HexString(sdk.Pinpad_Mac(1, 2, 1, data.getBytes(), data.length())));
    }

    @Test
    public void encryptsAndDecryptsUnderTheWorkingKey() throws Exception {
        HXiMateSDK sdk = withKeys();
        // The second argument picks the direction: 1 encrypts and 2 decrypts DATA under working
        // key 1 of master 2.
        assertArrayEquals(des(true, PK, DATA), sdk.Pinpad_Encrypt(1, 1, 2, 1, DATA, 16));
        assertArrayEquals(des(false, PK, DATA), sdk.Pinpad_Encrypt(1, 2, 2, 1, DATA, 16));
    }

    @Test
    public void updatedMasterKeyArrivesUnderTheOldOne() throws Exception {
        HXiMateSDK sdk = withKeys();
        assertEquals(0, sdk.Pinpad_UpdateMasterKey(1, 2, des(true, MK, NK), 16));
        // working index -1: the master key itself
        assertArrayEquals(des(true, NK, DATA), sdk.Pinpad_Encrypt(1, 1, 2, -1, DATA, 16));
    }

    @Test
    public void tripleLengthKeysArriveWhole() throws Exception {
        HXiMateSDK sdk = connect(imate);
        byte[] mk = HexString2Bytes("0123456789ABCDEFFEDCBA987654321089ABCDEF01234567"),
                pk = HexString2Bytes("13579BDF2468ACE0F1E2D3C4B5A697880F1E2D3C4B5A6978");
        // With a 24-byte key, des uses the key as given, so mk and pk each act as three separate
        // DES keys; the data stays 16 bytes.
        assertEquals(0, sdk.Pinpad_DownloadMasterKey(1, 4, mk, 24));
        assertArrayEquals(des(true, mk, DATA), sdk.Pinpad_Encrypt(1, 1, 4, -1, DATA, 16));
        assertEquals(0, sdk.Pinpad_DownloadWorkingKey(1, 4, 1, des(true, mk, pk), 24));
        assertArrayEquals(des(true, pk, DATA), sdk.Pinpad_Encrypt(1, 1, 4, 1, DATA, 16));
    }

    @Test
    public void plainPinIsTheTypedDigitsAndCancelIsReported() {
        HXiMateSDK sdk = connect(imate);
        imate.pinpad.typed = "4321";
        assertEquals("4321", sdk.Pinpad_getPlainPin(4, 5));
        // A null typed PIN ends the entry with no digits, which the job reports as a user cancel.
        imate.pinpad.typed = null;
        assertNull(sdk.Pinpad_getPlainPin(4, 5));
        assertEquals("用户取消", sdk.getErrorString());
    }

    @Test
    public void serialPinpadPowersOnTakesItsWorkingKeyAndGivesThePinblock() throws Exception {
        SerialPinpad serial = new SerialPinpad();
        serial.setMasterKey(3, MK);
        // The serial pinpad is attached before connecting; switching to START_MODEL then sends the
        // Pinpad_* jobs to it.
        imate.serialPort.attach(0, serial);
        HXiMateSDK sdk = connect(imate);
        sdk.Pinpad_setPinpadModel(Pinpad.START_MODEL);
        assertEquals(0, sdk.Pinpad_PowerOn());
        assertEquals(1200, serial.baud);
        // Only the first 8 bytes of PK are kept, a single DES key that des expands to K|K|K, so
        // the expected values equal single DES.
        byte[] key = Arrays.copyOf(PK, 8);
        assertEquals(0, sdk.Pinpad_DownloadWorkingKey(0, 3, 0, des(true, MK, key), 8));
        // 048520FFFFFFFFFF XOR 0000020011223344: 20^02 = 22 and FF^00 = FF, then EE, DD, CC, BB,
        // giving 048522FFEEDDCCBB.
        serial.typed = "8520";
        // 04 8520 FF..FF  XOR  0000 + 020011223344
        assertEquals(Bytes2HexString(des(true, key, HexString2Bytes("048522FFEEDDCCBB"))),
                sdk.Pinpad_getPin(0, true, 3, 0, CARD, 4, 5));
        // With nothing typed, this model reports a pinblock length error rather than a cancel.
        serial.typed = null;
        assertNull(sdk.Pinpad_getPin(0, true, 3, 0, CARD, 4, 5));
        assertEquals("Pinblock长度错误", sdk.getErrorString());
        assertEquals(0, sdk.Pinpad_PowerOff());
    }

    @Test
    public void builtInPinpadRefusesAWrongKeyLengthMacDataOutOfRangeAndAShortCardNumber() throws Exception {
        HXiMateSDK sdk = withKeys();
        // withKeys has already loaded the keys, so each refusal here comes from the argument under
        // test: a 12-byte key, 3 bytes of MAC data and a 12-digit card number.
        assertEquals(1, sdk.Pinpad_DownloadMasterKey(1, 2, new byte[12], 12));
        assertEquals("密钥长度错误1", sdk.getErrorString());
        assertNull(sdk.Pinpad_Mac(1, 2, 1, new byte[3], 3));
        assertEquals("数据长度错误", sdk.getErrorString());
        imate.pinpad.typed = "123456";
        assertNull(sdk.Pinpad_getPin(1, true, 2, 1, "622202020011", 6, 5));
        assertEquals("卡号/帐号长度错误", sdk.getErrorString());
    }

    @Test
    public void refusedPolicyKeepsTheKeyFromThePinpad() throws Exception {
        HXiMateSDK sdk = connect(imate);
        assertEquals(0, sdk.updateTactics(new ArrayList<>(Arrays.asList("pinpad"))));
        context.getSharedPreferences("MDMTactics", 0).edit()
                .putStringSet("granted", new HashSet<>(Arrays.asList("card"))).commit();
        // The stored list names "pinpad" but only "card" is granted, so the download is refused.
        assertEquals(1, sdk.Pinpad_DownloadMasterKey(1, 2, MK, 16));
        assertEquals("策略检查不通过", sdk.getErrorString());
        sdk.DisableCheckTactics(true);
        // With the check now off, encrypting under master index 2 gives null, which shows that the
        // refused key never reached the pinpad.
        assertNull(sdk.Pinpad_Encrypt(1, 1, 2, -1, DATA, 16));
    }

    /** 3DES ECB (a single DES key K as K|K|K) with javax.crypto. */
    private static byte[] des(boolean encrypt, byte[] key, byte[] data) throws Exception {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) {
            // key[i % length] repeats the key to 24 bytes: 8 bytes K give K|K|K, 16 bytes K1|K2
            // give K1|K2|K1, and 24 bytes are used as they are.
            k[i] = key[i % key.length];
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data);
    }
}
