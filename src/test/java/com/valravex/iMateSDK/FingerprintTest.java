/*
 * Drives the fingerprint jobs of HXiMateSDK against an IMateStandIn carrying a FingerModule,
 * checking the feature in each model and encoding, cancelling, reading the image and template
 * directly, and three refusals. start must run first in each test: it sets the iMate's version,
 * builds module on that iMate and connects. Tests then place a feature and image on module and
 * compare the SDK's output with values rebuilt from the same seeded bytes.
 */
package com.valravex.iMateSDK;

import com.valravex.DeviceTest;
import com.valravex.imateinterface.UtilTools;
import com.valravex.imateinterface.fingerprint.ExtFingerZhongzheng;
import com.valravex.imateinterface.fingerprint.Fingerprint;
import com.valravex.imateinterface.fingerprint.FingerprintNewZhongZheng;
import com.valravex.standin.FingerModule;
import com.valravex.standin.IMateStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.Raster;
import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Random;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class FingerprintTest extends DeviceTest {
    /**
     * Fixed Random seeds give FEATURE and IMAGE the same bytes on every run; IMAGE holds one byte
     * per pixel of a 152 by 100 image, 15200 bytes in all.
     */
    static final byte[] FEATURE = bytes(512, 1), IMAGE = bytes(152 * 100, 2);
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    IMateStandIn imate = new IMateStandIn();
    FingerModule module;

    static byte[] bytes(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    static String threeX(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Each half-byte becomes '0' plus its value, so 0 to 9 stay digits and 10 to 15 become ':'
        // to '?'; byte 0xAB gives ":;". Masking with 15 after the shift drops the sign bits a
        // negative byte brings.
        for (byte x : b) s.append((char) ('0' + (x >> 4 & 15))).append((char) ('0' + (x & 15)));
        return s.toString();
    }

    /** The feature and its 12-byte check: words 0, 2 and 4 of the SHA-1 of the 800-byte buffer. */
    static byte[] signedFeature() throws Exception {
        // Arrays.copyOf pads the 512 feature bytes with 288 zeros, so the digest covers all 800
        // bytes.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(FEATURE, 800));
        byte[] out = Arrays.copyOf(FEATURE, 524);
        for (int k = 0; k < 3; k++) {
            // Word k is digest bytes 8k to 8k+3; for k = 2 that copies digest bytes 16 to 19 into
            // out[520..523].
            System.arraycopy(sha, 8 * k, out, 512 + 4 * k, 4);
        }
        return out;
    }

    HXiMateSDK start(String version) {
        imate.version = version;
        module = new FingerModule(imate, true);
        return connect(imate);
    }

    @Test
    public void getFeatureReturnsThePlacedFingersFeatureForEachModelAndDataType() throws Exception {
        HXiMateSDK sdk = start("IMATEIII-V2.0");
        module.place(FEATURE, IMAGE);
        byte[] signed = signedFeature(), ext = bytes(256, 3);
        // Type 0 is upper-case hex, 1 the threeX form and 2 Base64; the new model's feature
        // carries its 12-byte check, the other gives the bare 512 bytes, and the serial-port
        // model's hex is lower case.
        Object[][] cases = {
                {Fingerprint.NEW_ZHONGZHENG, 0, HEX.formatHex(signed)},
                {Fingerprint.NEW_ZHONGZHENG, 1, threeX(signed)},
                {Fingerprint.NEW_ZHONGZHENG, 2, Base64.getEncoder().encodeToString(signed)},
                {Fingerprint.GM_ZHONGZHENG, 0, HEX.formatHex(FEATURE)},
                {Fingerprint.GM_ZHONGZHENG, 1, threeX(FEATURE)},
                {Fingerprint.GM_ZHONGZHENG, 2, Base64.getEncoder().encodeToString(FEATURE)},
                // the serial-port module's feature: its driver takes at most 294 bytes
                {Fingerprint.EXT_ZHONGZHENG, 0, HexFormat.of().formatHex(ext)},
                {Fingerprint.EXT_ZHONGZHENG, 1, threeX(ext)}};
        for (Object[] c : cases) {
            // Both serial-port cases come last, because placing ext replaces the finger for every
            // later case.
            if (c[0].equals(Fingerprint.EXT_ZHONGZHENG)) module.place(ext, IMAGE);
            sdk.FingerPrint_setFingerprintModel((Integer) c[0]);
            sdk.FingerPrint_setFeatureDataType((Integer) c[1]);
            assertEquals(sdk.getErrorString(), c[2], sdk.FingerPrint_GetFeature());
        }
    }

    @Test
    public void cancelEndsACaptureWaitingForAFingerAndTheNextOneRuns() throws Exception {
        HXiMateSDK sdk = start("IMATEIII-V2.0");
        String[] got = {"?"};
        // got starts as "?", so a null afterwards shows that the capture returned null rather than
        // never assigning.
        Thread capture = new Thread(() -> got[0] = sdk.FingerPrint_GetFeature());
        capture.start();
        // The single beep marks a capture already waiting for a finger, so the cancel reaches it
        // mid-wait.
        waitFor(() -> imate.beeps == 1);
        sdk.FingerPrint_Cancel();
        capture.join(5000);
        assertFalse(capture.isAlive());
        assertNull(got[0]);
        assertEquals("操作取消", sdk.getErrorString());

        module.place(FEATURE, IMAGE);
        // Without any model or type set in this test, the capture gives the Base64 of the signed
        // feature, showing that the cancel left the SDK able to run the next job.
        assertEquals(Base64.getEncoder().encodeToString(signedFeature()), sdk.FingerPrint_GetFeature());
    }

    @Test
    public void imageSavedAsBmpAndTemplateAreTheFingersOnTheModulePortOfTheIMatesVersion() throws Exception {
        start("IMATE5.0-B12");
        module.place(FEATURE, IMAGE);
        FingerprintNewZhongZheng fp = new FingerprintNewZhongZheng();
        fp.powerOn();
        File bmp = new File(tmp.getRoot(), "finger.bmp");
        assertEquals(0, new UtilTools().SaveBMP(bmp.getPath(), fp.getFingerImage(), 152, 100));
        Raster raster = ImageIO.read(bmp).getRaster();
        assertEquals(152, raster.getWidth());
        assertEquals(100, raster.getHeight());
        // Pixel (x, y) is IMAGE byte y * 152 + x, and the byte is masked with 0xFF because Java
        // bytes above 127 are negative while raster samples are not.
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 152; x++)
                assertEquals(IMAGE[y * 152 + x] & 0xFF, raster.getSample(x, y, 0));
        // The template is the feature zero-padded to 1600 bytes, written as 3200 upper-case hex
        // characters.
        assertEquals(HEX.formatHex(Arrays.copyOf(FEATURE, 1600)), fp.GenerateFingerTemplate());

        // the serial-port module sends the image in 1024-byte packets, each ending in 0x03, as pixel 504 does too
        byte[] image = IMAGE.clone();
        image[504] = 0x03;
        module.place(FEATURE, image);
        ExtFingerZhongzheng ext = new ExtFingerZhongzheng();
        ext.powerOn();
        assertArrayEquals(image, ext.getFingerImage());
    }

    @Test
    public void noFingerAnIMateWithoutFingerprintAndARefusedPolicyEndInTheirErrors() {
        HXiMateSDK sdk = start("IMATEIII-V2.0");
        module.waitMillis = 0;
        assertNull(sdk.FingerPrint_GetFeature());
        assertEquals("采集超时", sdk.getErrorString());

        module.place(FEATURE, IMAGE);
        // The version changes after connecting, and the very next job already refuses this model.
        imate.version = "IMATE4.2-A01";
        assertNull(sdk.FingerPrint_GetFeature());
        assertEquals("此硬件版本iMate没有此功能", sdk.getErrorString());

        imate.version = "IMATEIII-V2.0";
        assertEquals(0, sdk.updateTactics(new ArrayList<>(Arrays.asList("finger"))));
        // The iMate's list names "finger" but the granted set in MDMTactics holds only "card", so
        // the policy check fails.
        context.getSharedPreferences("MDMTactics", 0).edit()
                .putStringSet("granted", new HashSet<>(Arrays.asList("card"))).commit();
        assertNull(sdk.FingerPrint_GetFeature());
        assertEquals("策略检查不通过", sdk.getErrorString());
    }
}
