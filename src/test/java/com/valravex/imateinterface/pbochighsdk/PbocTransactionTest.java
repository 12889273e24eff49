/*
 * Runs PBOC IC-card transactions through two front ends, HXiMateSDK and HairpinBox, against
 * PbocCardStandIn cards. Each test reads field 55 and then recomputes the card's cryptogram from
 * the tags in it with the same MAC the card uses. It also builds issuer authentication data (tag
 * 91) as the host would, so the ARPC check and the script run can be tested. A read must succeed
 * before verifyARPC_RunScript or RunTlvScript; without one, both return 9. A correct ARPC turns
 * the cryptogram type in 9F27 from 80 to 40.
 */
package com.valravex.imateinterface.pbochighsdk;

import com.FENDAVO.Hairpinbox.HairpinBox;
import com.valravex.DeviceTest;
import com.valravex.iMateSDK.HXiMateSDK;
import com.valravex.imateinterface.ApduExchangeData;
import com.valravex.imateinterface.BluetoothThread;
import com.valravex.imateinterface.SecretUtils;
import com.valravex.imateinterface.UtilTools;
import com.valravex.standin.HairpinBoxStandIn;
import com.valravex.standin.IMateStandIn;
import com.valravex.standin.PbocCardStandIn;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PbocTransactionTest extends DeviceTest {
    /**
     * A fresh card for each call, so counters such as the ATC start anew in every test.
     */
    static PbocCardStandIn card() {
        return new PbocCardStandIn("6228480012345678901", "01", "张三丰", "110101199001011234", "251231", "6228480012345678901=25122010000000000");
    }

    static String tag(String field55, int tag) {
        byte[] f = UtilTools.HexString2Bytes(field55);
        // The field-55 hex is parsed to bytes and searched for an integer tag; the value comes
        // back as hex.
        return UtilTools.Bytes2HexString(BluetoothThread.getTlvTagValue(f, f.length, tag));
    }

    /** the AC as the card's file states it, over its CDOL1 (9F02 9F03 9F1A 95 5F2A 9A 9C 9F37) data and the ATC */
    static String arqc(String f55) throws Exception {
        String cdol1 = "";
        // CDOL1 values are joined in the card's order, then the ATC is appended before the MAC.
        for (int t : new int[] {0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37}) cdol1 += tag(f55, t);
        return SecretUtils.analogMacBy3Des(PbocCardStandIn.KEY, cdol1 + tag(f55, 0x9F36));
    }

    /** issuer authentication data (91) made as the host makes it: 3DES(key, ARQC xor ARC 00..) then the ARC */
    static String issuerAuth(String arqc, String arc) throws Exception {
        byte[] block = UtilTools.HexString2Bytes(arqc);
        byte[] a = UtilTools.HexString2Bytes(arc);
        // Only the first two bytes are changed: the 2-byte ARC xors into the ARQC and the other
        // six bytes stay as they are.
        block[0] ^= a[0];
        block[1] ^= a[1];
        String key = PbocCardStandIn.KEY;
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        // The 16-byte key becomes a 24-byte DESede key K1 K2 K1 by repeating its first 8 bytes.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(UtilTools.HexString2Bytes(key + key.substring(0, 16)), "DESede"));
        // Length 0A = 10 bytes: the 8-byte ARPC followed by the 2-byte ARC.
        return "910A" + UtilTools.Bytes2HexString(des.doFinal(block)) + arc;
    }

    @Test
    public void readIcCard55FieldOnTheIMateCarriesTheCardsArqcAndTheAmountAndDate() throws Exception {
        IMateStandIn imate = new IMateStandIn();
        HXiMateSDK sdk = connect(imate);
        imate.cards.contact = card();
        PbocCardData data = new PbocCardData();
        // The date is sampled before and after the read, so a read that crosses midnight still
        // passes.
        String before = new SimpleDateFormat("yyMMdd").format(new Date());
        assertEquals(0, sdk.readIC_Card_55Field(0, data, 2));
        String after = new SimpleDateFormat("yyMMdd").format(new Date());
        String f55 = data.getField55String();
        assertEquals(arqc(f55), tag(f55, 0x9F26));
        assertEquals("80", tag(f55, 0x9F27));
        assertEquals("0001", tag(f55, 0x9F36));
        // No amount is passed on this path, so 9F02 is all zeros.
        assertEquals("000000000000", tag(f55, 0x9F02));
        assertTrue(tag(f55, 0x9A).equals(before) || tag(f55, 0x9A).equals(after));
        assertEquals("31", tag(f55, 0x9C));
        assertEquals("0156", tag(f55, 0x5F2A));
        assertEquals("6228480012345678901", data.getCardNoString());
        assertEquals("01", data.getPanSequenceNoString());
        // The '=' separator in the card's track 2 comes back as 'D'.
        assertEquals("6228480012345678901D25122010000000000", data.getTrack2String());
        assertEquals("251231", data.getExpireDateString());

        StringBuilder newField55 = new StringBuilder();
        assertEquals(0, sdk.verifyARPC_RunScript(issuerAuth(tag(f55, 0x9F26), "3030"), newField55));
        assertEquals("40", tag(newField55.toString(), 0x9F27));
    }

    @Test
    public void onTheBoxTheHostsArpcGetsATcAndTheScriptUpdatesTheCard() throws Exception {
        PbocCardStandIn card = card();
        HairpinBox box = connect(new HairpinBoxStandIn().load(card));
        // No card has been moved to the IC reader yet, so the read fails with 1. The script run
        // then has no open transaction and returns 9.
        assertEquals(1, box.readIcCardField55("20261216093015", 7, 0x00, 12345, new PbocCardData()));
        assertEquals(9, box.RunTlvScript(issuerAuth("0000000000000000", "3030"), new StringBuilder()));
        // The card must be moved to the reader, then to the ICC, and reset with pbocReset before a
        // read can return 0.
        box.MoveCardToReader();
        box.moveCardToICC();
        ApduExchangeData apdu = new ApduExchangeData();
        apdu.reset();
        assertEquals(0, box.pbocReset(apdu));
        PbocCardData data = new PbocCardData();
        assertEquals(0, box.readIcCardField55("20261216093015", 7, 0x00, 12345, data));
        String f55 = data.getField55String();
        assertEquals(arqc(f55), tag(f55, 0x9F26));
        // The amount 12345 fills the 12-digit 9F02 field as 000000012345.
        assertEquals("000000012345", tag(f55, 0x9F02));
        // 9A is the year, month and day part of the first argument.
        assertEquals("261216", tag(f55, 0x9A));
        // The second argument, 7, becomes the 4-byte sequence counter 9F41.
        assertEquals("00000007", tag(f55, 0x9F41));

        // Template 72, length 0x14 = 20: script id 9F18 (00000001) and a command 86 of 0x0B bytes.
        // The command is 04DA9F7906, whose Lc of 6 covers the two data bytes 0005 and a 4-byte
        // MAC.
        String script = "7214" + "9F180400000001" + "860B" + "04DA9F7906" + "0005" + "A1B2C3D4";
        StringBuilder newField55 = new StringBuilder();
        assertEquals(0, box.RunTlvScript(issuerAuth(tag(f55, 0x9F26), "3030") + script, newField55));
        // The script's PUT DATA writes 0005 into the card's 9F79.
        assertArrayEquals(UtilTools.HexString2Bytes("0005"), card.data.get(0x9F79));
        assertEquals("40", tag(newField55.toString(), 0x9F27));
        // DF31 holds a result byte followed by the script id taken from 9F18.
        assertEquals("2000000001", tag(newField55.toString(), 0xDF31));
    }

    @Test
    public void aWrongArpcIsDeclined() throws Exception {
        IMateStandIn imate = new IMateStandIn();
        HXiMateSDK sdk = connect(imate);
        PbocCardData data = new PbocCardData();
        String wrong = issuerAuth("0000000000000000", "3030");
        // With no card in the slot the read fails with -2. The following verify has no transaction
        // and returns 9.
        assertEquals(-2, sdk.readIC_Card_55Field(0, data, 1));
        assertEquals(9, sdk.verifyARPC_RunScript(wrong, new StringBuilder()));
        assertFalse(sdk.deviceIsWorking());
        imate.cards.contact = card();
        assertEquals(0, sdk.readIC_Card_55Field(0, data, 2));
        // Once a card has been read, an ARPC built over zeros instead of the real ARQC is declined
        // with 6.
        assertEquals(6, sdk.verifyARPC_RunScript(wrong, new StringBuilder()));
    }

    @Test
    public void aCardWithoutThePbocApplicationOrWithoutCdol1IsReportedByItsStep() {
        IMateStandIn imate = new IMateStandIn();
        HXiMateSDK sdk = connect(imate);
        PbocCardStandIn card = card();
        // A card whose AID is not the PBOC one fails at step 1.
        card.aid = "A0000000031010";
        imate.cards.contact = card;
        assertEquals(1, sdk.readIC_Card_55Field(0, new PbocCardData(), 1));
        card = card();
        // Removing CDOL1 (tag 8C) makes the read fail at step 4.
        card.data.remove(0x8C);
        imate.cards.contact = card;
        assertEquals(4, sdk.readIC_Card_55Field(0, new PbocCardData(), 1));
    }
}
