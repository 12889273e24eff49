/*
 * Exercises UtilTools' hex, XOR and nibble conversions, MAC padding, TLV lookup, SHA-1 and BMP
 * writer on inputs worked out by hand. Each test stands alone. The only shared piece is the
 * TemporaryFolder rule, which gives the bitmap test a directory that is removed after it.
 */
package com.valravex.imateinterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 25, against values worked out by hand and the FIPS 180 SHA-1 vector. */
@RunWith(RobolectricTestRunner.class)
public class UtilToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] b(String hex) {
        return UtilTools.HexString2Bytes(hex);
    }

    @Test
    public void hexAndXorConversions() {
        assertEquals("0AFF7E", UtilTools.Bytes2HexString(new byte[] {0x0A, (byte) 0xFF, 0x7E}));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, UtilTools.HexString2Bytes("0aFF"));
        // 0x31 ^ 0x32 = 0x03, then ^ 0x04 = 0x07.
        assertEquals(0x07, UtilTools.XOR(new byte[] {0x31, 0x32, 0x04}));
        // 31^33 = 02 and 32^34 = 06, byte by byte. Inputs of unequal length give null.
        assertArrayEquals(b("0206"), new UtilTools().ByteXOR(b("3132"), b("3334")));
        assertNull(new UtilTools().ByteXOR(b("31"), b("3334")));
    }

    @Test
    public void oneTwo3xSplitsNibblesIntoDigitsAndTwoOne3xJoinsThem() {
        byte[] two = new byte[4];
        // Each nibble becomes 0x30 + nibble: 1 → '1', 2 → '2', A → ':' (0x3A), B → ';' (0x3B).
        assertEquals(0, UtilTools.OneTwo3x(b("12AB"), two));
        assertArrayEquals(new byte[] {'1', '2', ':', ';'}, two);
        byte[] one = new byte[2];
        assertEquals(0, UtilTools.TwoOne3x(two, one));
        assertArrayEquals(b("12AB"), one);
        // The output buffer must be exactly half (TwoOne3x) or twice (OneTwo3x) the input. Any
        // other size returns 1.
        assertEquals(1, UtilTools.TwoOne3x(two, new byte[3]));
        assertEquals(1, UtilTools.OneTwo3x(one, new byte[3]));
    }

    @Test
    public void macDataIsPaddedWith80ThenZerosToTheBlock() {
        // 3 data bytes, then 80, then four zeros make one 8-byte block.
        assertArrayEquals(b("1122338000000000"), UtilTools.packMacData(1, b("112233"), 3));
        // A full 8-byte block still gets a whole extra block that starts with 80.
        assertArrayEquals(b("11223344556677888000000000000000"), UtilTools.packMacData(1, b("1122334455667788"), 8));
        // With 2 as the first argument, the padding runs to 16 bytes instead of 8.
        assertArrayEquals(b("11800000000000000000000000000000"), UtilTools.packMacData(2, b("11"), 1));
        // Null data of length 0 still yields a single padding block.
        assertArrayEquals(b("8000000000000000"), UtilTools.packMacData(1, null, 0));
    }

    @Test
    public void tagValueIsReadFromField55Hex() {
        String field55 = "9F2608A1B2C3D4E5F607189F270180";
        // 9F26 is followed by length 08 and eight value bytes. 9F27 has length 01 and value 80.
        assertEquals("A1B2C3D4E5F60718", UtilTools.SimpleGetValueByTag(field55, "9F26"));
        assertEquals("80", UtilTools.SimpleGetValueByTag(field55, "9F27"));
        // The length byte 0x80 must be read as unsigned 128, so the value spans all 128 bytes.
        String long91 = "9180" + "AB".repeat(128);
        assertEquals("AB".repeat(128), UtilTools.SimpleGetValueByTag(long91, "91"));
    }

    @Test
    public void sha1MatchesTheFipsVectorAndTheCheckCodeTakesItsWords0And2And4() throws Exception {
        byte[] sha1 = UtilTools.getSHA1("abc".getBytes());
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", UtilTools.Bytes2HexString(sha1));
        // The 20-byte digest's 4-byte words 0, 2 and 4 are A9993E36, BA3E2571 and 9CD0D89D.
        assertEquals("A9993E36BA3E25719CD0D89D", UtilTools.Bytes2HexString(UtilTools.get12CheckCode(sha1)));
    }

    @Test
    public void saveBmpWritesAGreyBitmapWithRowsBottomUp() throws Exception {
        File file = new File(folder.getRoot(), "finger.bmp");
        // The pixels form a 4×2 image. A width of 4 is already a multiple of 4, so rows need no
        // padding.
        assertEquals(0, new UtilTools().SaveBMP(file.getPath(), b("0102030405060708"), 4, 2));
        byte[] bmp = Files.readAllBytes(file.toPath());
        // 1078 = 14-byte file header + 40-byte info header + 256 palette entries × 4 bytes.
        assertEquals(1078 + 8, bmp.length);
        assertEquals("BM", new String(bmp, 0, 2));
        // These are little-endian fields: pixel offset 0x436 (1078), header size 40, width 4,
        // height 2, one plane, 8 bits per pixel.
        assertArrayEquals(b("3604000028000000040000000200000001000800"), java.util.Arrays.copyOfRange(bmp, 10, 30));
        // Palette entry 255 is white, which shows the palette is a grey ramp.
        assertArrayEquals(b("FFFFFF00"), java.util.Arrays.copyOfRange(bmp, 54 + 255 * 4, 54 + 256 * 4));
        // Rows are stored bottom-up, so the second row (05..08) comes first.
        assertArrayEquals(b("0506070801020304"), java.util.Arrays.copyOfRange(bmp, 1078, 1086));
    }
}
