/*
 * Runs the Pinpad_* jobs on the two vendor pinpad models, M35 through the LandiMPos class and TY
 * through RequestPos, each reached over Bluetooth once a VendorDeviceStandIn has been bonded.
 * Typed PINs and serial numbers are set in static fields of those classes before the SDK asks for
 * them. The expected values are rebuilt locally with javax.crypto 3DES, Bouncy Castle's SM4Engine
 * and SecretUtils. Keys travel with a check value: 4 bytes from 3DES for algorithm 1 and 8 bytes
 * from SM4 for algorithm 2.
 */
package com.valravex.iMateSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.landicorp.android.mpos.reader.LandiMPos;
import com.valravex.DeviceTest;
import com.valravex.imateinterface.SecretUtils;
import com.valravex.imateinterface.pinpad.M35Pinpad;
import com.valravex.imateinterface.pinpad.Pinpad;
import com.valravex.standin.IMateStandIn;
import com.valravex.standin.VendorDeviceStandIn;
import com.whty.huaxinsmart.impl.RequestPos;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static com.valravex.imateinterface.UtilTools.Bytes2HexString;
import static com.valravex.imateinterface.UtilTools.HexString2Bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VendorPinpadTest extends DeviceTest {
    private static final String CARD = "6222020200112233445", DATA = "PAY 100.00 CNY";
    private static final byte[] MK = HexString2Bytes("0123456789ABCDEFFEDCBA9876543210"),
            PK = HexString2Bytes("13579BDF2468ACE0F1E2D3C4B5A69788"),
            MACK = HexString2Bytes("89ABCDEF01234567A1B2C3D4E5F60718"),
            NK = HexString2Bytes("0F1E2D3C4B5A69788796A5B4C3D2E1F0");

    /**
     * The device is bonded before connecting, because power-on fails for an M35 that is not
     * paired.
     */
    private HXiMateSDK poweredOn(VendorDeviceStandIn device, int model) {
        device.bond();
        HXiMateSDK sdk = connect(new IMateStandIn());
        sdk.Pinpad_setPinpadModel(model);
        assertEquals(0, sdk.Pinpad_PowerOn());
        return sdk;
    }

    @Test
    public void m35JobsUnderInternationalKeys() throws Exception {
        // These fields are static and outlive each test, so each test sets the ones it relies on.
        LandiMPos.typedPin = "123456";
        LandiMPos.serialNumber = "M35-SN-42";
        HXiMateSDK sdk = poweredOn(new VendorDeviceStandIn("M35-0042"), Pinpad.M35_MODEL);
        assertEquals("M35-SN-42", sdk.Pinpad_getSerialNo());
        // Each key argument is 20 bytes, the 16-byte key plus the 4-byte check of its plain value;
        // the working and MAC keys are sent under MK.
        assertEquals(0, sdk.Pinpad_DownloadMasterKey(1, 3, withCheck(MK, MK), 20));
        assertEquals(0, sdk.Pinpad_DownloadWorkingKey(1, 3, 1, withCheck(des(MK, PK), PK), 20));
        assertEquals(0, sdk.Pinpad_DownloadMACKey(1, 3, 2, withCheck(des(MK, MACK), MACK), 20));
        String pinblock = sdk.Pinpad_getPin(1, true, 3, 1, CARD, 6, 30);
        assertEquals("123456", new M35Pinpad().getPinPlain(CARD, PK, HexString2Bytes(pinblock)));
        // the MAC covers the data's length, not the rest of the buffer
        assertEquals(SecretUtils.analogMacBy3Des(Bytes2HexString(MACK), DATA),
                Bytes2HexString(sdk.Pinpad_Mac(1, 3, 2, (DATA + " REF 42").getBytes(), DATA.length())));
        byte[] data = "0123456789ABCDEF".getBytes();
        // Working index 0 addresses the master key itself here, so the expected value is data
        // under MK.
        assertArrayEquals(des(MK, data), sdk.Pinpad_Encrypt(1, 1, 3, 0, data, 16));
        // the new master key travels under the old one
        assertEquals(0, sdk.Pinpad_UpdateMasterKey(1, 3, withCheck(des(MK, NK), NK), 20));
        // After the update, the same index encrypts under NK.
        assertArrayEquals(des(NK, data), sdk.Pinpad_Encrypt(1, 1, 3, 0, data, 16));
        assertEquals("123456", sdk.Pinpad_getPlainPin(6, 30));
        assertEquals(0, sdk.Pinpad_PowerOff());
    }

    @Test
    public void m35NationalKeysGiveSm4PinblockMacAndCipher() throws Exception {
        LandiMPos.typedPin = "8520";
        HXiMateSDK sdk = poweredOn(new VendorDeviceStandIn("M35-0043"), Pinpad.M35_MODEL);
        // Each key argument here is 16 + 8 = 24 bytes: the key, plain or under MK, then the first
        // 8 bytes of the plain key's SM4 encryption of a zero block.
        assertEquals(0, sdk.Pinpad_DownloadMasterKey(2, 1, concat(MK, Arrays.copyOf(sm4(MK, new byte[16]), 8)), 24));
        assertEquals(0, sdk.Pinpad_DownloadWorkingKey(2, 1, 1, concat(sm4(MK, PK), Arrays.copyOf(sm4(PK, new byte[16]), 8)), 24));
        assertEquals(0, sdk.Pinpad_DownloadMACKey(2, 1, 2, concat(sm4(MK, MACK), Arrays.copyOf(sm4(MACK, new byte[16]), 8)), 24));
        // 04 8520 F..F  XOR  zeros + the account's 12 digits 020011223344, worked out by hand
        byte[] field = HexString2Bytes("048520FFFFFFFFFFFFFFFDFFEEDDCCBB");
        // The 12 account digits fill only the last six bytes of the 16-byte block, so only bytes
        // 10 to 15 change: FF^02 = FD, FF^00 = FF, then EE, DD, CC, BB.
        assertEquals(Bytes2HexString(sm4(PK, field)), sdk.Pinpad_getPin(2, true, 1, 1, CARD, 4, 30));
        byte[] data = "0123456789ABCDEF".getBytes();
        // For this single 16-byte block, the MAC equals the block encrypted under MACK with SM4.
        assertArrayEquals(sm4(MACK, data), sdk.Pinpad_Mac(2, 1, 2, data, 16));
        assertArrayEquals(sm4(MK, data), sdk.Pinpad_Encrypt(2, 1, 1, 0, data, 16));
    }

    @Test
    public void m35RefusesWithoutItsDeviceAWrongCheckValueAShortCardAndACancelledEntry() throws Exception {
        HXiMateSDK sdk = connect(new IMateStandIn());
        sdk.Pinpad_setPinpadModel(Pinpad.M35_MODEL);
        // No M35 is bonded yet, so power-on returns 1 with the pairing error; once one is bonded,
        // the same SDK powers on.
        assertEquals(1, sdk.Pinpad_PowerOn());
        assertEquals("M35 bluetooth didn't pair", sdk.getErrorString());
        new VendorDeviceStandIn("M35-0044").bond();
        assertEquals(0, sdk.Pinpad_PowerOn());
        byte[] key = withCheck(MK, MK);
        // Flipping the low bit of the last check byte makes the check value disagree with the key.
        key[19] ^= 1;
        assertEquals(1, sdk.Pinpad_DownloadMasterKey(1, 4, key, 20));
        assertEquals("下载主密钥失败:密钥校验值错误[36354]", sdk.getErrorString());
        assertNull(sdk.Pinpad_getPin(1, true, 4, 1, "622202020011", 6, 30));
        assertEquals("卡号/帐号长度错误", sdk.getErrorString());
        LandiMPos.typedPin = null;
        // With no PIN typed, the entry waits until it is cancelled, and the error carries the
        // library's reason and code.
        assertEquals("获取明文失败:交易取消[36356]", cancelled(sdk, () -> sdk.Pinpad_getPlainPin(6, 30)));
    }

    @Test
    public void m35LinkStateFollowsTheAclDropThroughTheReceiver() {
        VendorDeviceStandIn m35 = new VendorDeviceStandIn("M35-0045");
        HXiMateSDK sdk = poweredOn(m35, Pinpad.M35_MODEL);
        assertTrue(sdk.M35deviceIsConnecting());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(m35.address);
        m35.drop();
        // The first drop leaves the device bonded, so the SDK opens it again: links reaches 2 and
        // the SDK reports a link once more.
        aclDisconnected(device);
        waitFor(() -> m35.links == 2 && sdk.M35deviceIsConnecting());
        // switched off: the drop is heard and nothing can be reopened
        shadowOf(device).setName(m35.name);
        m35.unbond();
        aclDisconnected(device);
        // aclDisconnected idles the main looper, so this drop has already been handled when the
        // link state is checked without waiting.
        assertFalse(sdk.M35deviceIsConnecting());
    }

    private void aclDisconnected(BluetoothDevice device) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast to the receiver before this method
        // returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tyJobsRunThroughTheWhtySdk() throws Exception {
        RequestPos.typedPin = "2580";
        RequestPos.serialNumber = "TY-SN-7";
        HXiMateSDK sdk = poweredOn(new VendorDeviceStandIn("TY-0007"), Pinpad.TY_MODEL);
        assertEquals("TY-SN-7", sdk.Pinpad_getSerialNo());
        assertEquals(0, sdk.Pinpad_DownloadMasterKey(1, 0, withCheck(MK, MK), 20));
        assertEquals(0, sdk.Pinpad_DownloadWorkingKey(1, 0, 0, withCheck(des(MK, PK), PK), 20));
        assertEquals(0, sdk.Pinpad_DownloadMACKey(1, 0, 0, withCheck(des(MK, MACK), MACK), 20));
        assertEquals(SecretUtils.analogPinEncrypt(Bytes2HexString(PK), CARD, "2580"), sdk.Pinpad_getPin(1, true, 0, 0, CARD, 4, 30));
        assertEquals(SecretUtils.analogMacBy3Des(Bytes2HexString(MACK), DATA),
                Bytes2HexString(sdk.Pinpad_Mac(1, 0, 0, DATA.getBytes(), DATA.length())));
        assertNull(sdk.Pinpad_getPin(1, true, 0, 0, "622202020011", 4, 30));
        assertEquals("卡号/帐号长度错误", sdk.getErrorString());
        RequestPos.typedPin = null;
        assertEquals("密码输入失败", cancelled(sdk, () -> sdk.Pinpad_getPin(1, true, 0, 0, CARD, 4, 30)));
        assertEquals(1, sdk.Pinpad_UpdateMasterKey(1, 0, withCheck(des(MK, NK), NK), 20));
        assertNull(sdk.Pinpad_Encrypt(1, 1, 0, 0, new byte[8], 8));
        assertEquals(0, sdk.Pinpad_PowerOff());
    }

    /** Runs a PIN entry nobody types into, cancels it, and returns the SDK's error. */
    private static String cancelled(HXiMateSDK sdk, Callable<String> entry) throws Exception {
        // FutureTask runs the entry on its own thread and keeps its result for task.get
        // afterwards.
        FutureTask<String> task = new FutureTask<>(entry);
        new Thread(task).start();
        waitFor(() -> {
            // Cancel is sent again on every poll until the entry ends, so a cancel that arrives
            // before the entry starts waiting is followed by another.
            sdk.Pinpad_Cancel();
            return task.isDone();
        });
        // The cancelled entry must return null; the error string then gives the reason.
        assertNull(task.get());
        return sdk.getErrorString();
    }

    private static byte[] des(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // Appending the first 8 bytes turns a 16-byte key K1|K2 into K1|K2|K1, the 24-byte form
        // DESede takes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
        return cipher.doFinal(data);
    }

    private static byte[] sm4(byte[] key, byte[] block) {
        SM4Engine engine = new SM4Engine();
        engine.init(true, new KeyParameter(key));
        byte[] out = new byte[16];
        // processBlock encrypts exactly one 16-byte block from the start of block, so callers pass
        // 16-byte keys and blocks.
        engine.processBlock(block, 0, out, 0);
        return out;
    }

    /** The key as sent (plain or under its master key), then the plain key's 4-byte check value. */
    private static byte[] withCheck(byte[] sent, byte[] plain) throws Exception {
        // The check value is the first 4 bytes of 8 zero bytes encrypted under the plain key.
        return concat(sent, Arrays.copyOf(des(plain, new byte[8]), 4));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf keeps a's bytes and zero-fills the tail, which arraycopy then overwrites with b.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
