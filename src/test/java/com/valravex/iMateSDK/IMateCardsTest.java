/*
 * Reads each kind of card through HXiMateSDK from an IMateStandIn whose cards field holds what is
 * presented: a contact or contactless PBOC card, a swiped magnetic card, or ID-card text. Each
 * test connects a fresh IMateStandIn, loads the cards, runs one SDK job and compares the filled
 * data object field by field. The later tests cover the event mask, the errors for a timeout, an
 * unsupported application and a cancel, and the static TLV lookup in BluetoothThread.
 */
package com.valravex.iMateSDK;

import com.valravex.DeviceTest;
import com.valravex.imateinterface.ApduExchangeData;
import com.valravex.imateinterface.BluetoothThread;
import com.valravex.imateinterface.IcCardData;
import com.valravex.imateinterface.IdInformationData;
import com.valravex.imateinterface.MagCardData;
import com.valravex.imateinterface.UtilTools;
import com.valravex.standin.IMateStandIn;
import com.valravex.standin.PbocCardStandIn;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IMateCardsTest extends DeviceTest {
    static PbocCardStandIn cardA() {
        // The arguments are card number, PAN sequence number, holder name, holder ID, expiry and
        // track 2 with '=' as separator, in the order the getters below read them back.
        return new PbocCardStandIn("6228480012345678901", "01", "张三丰", "110101199001011234", "251231", "6228480012345678901=25122010000000000");
    }

    @Test
    public void readIcCardReadsTheContactCardWithItsGbkName() {
        IMateStandIn imate = new IMateStandIn();
        HXiMateSDK sdk = connect(imate);
        imate.cards.contact = cardA();
        IcCardData data = new IcCardData();
        assertEquals(0, sdk.readIcCard(data, 2));
        assertEquals("6228480012345678901", data.getCardNoString());
        assertEquals("01", data.getPanSequenceNoString());
        assertEquals("张三丰", data.getHolderNameString());
        assertEquals("110101199001011234", data.getHolderIdString());
        assertEquals("251231", data.getExpireDateString());
        // The '=' separator of track 2 comes back as a lower-case 'd'.
        assertEquals("6228480012345678901d25122010000000000", data.getTrack2String());
    }

    @Test
    public void readRfCardReadsTheContactlessCard() {
        IMateStandIn imate = new IMateStandIn();
        HXiMateSDK sdk = connect(imate);
        // A contact card is present too, so the result shows that readRfCard reads only the
        // contactless one.
        imate.cards.contact = cardA();
        imate.cards.contactless = new PbocCardStandIn("6210985800000000017", "02", "LI SI", "44030119851212002X", "300630", "6210985800000000017D30062200000000");
        IcCardData data = new IcCardData();
        assertEquals(0, sdk.readRfCard(data, 2));
        assertEquals("6210985800000000017", data.getCardNoString());
        assertEquals("02", data.getPanSequenceNoString());
        assertEquals("LI SI", data.getHolderNameString());
        assertEquals("44030119851212002X", data.getHolderIdString());
        assertEquals("300630", data.getExpireDateString());
        // The upper-case 'D' separator is likewise reported as 'd'.
        assertEquals("6210985800000000017d30062200000000", data.getTrack2String());

        // Without EMV tags 9F61 (holder ID) and 57 (track 2 equivalent), the reused data object
        // must show those fields empty rather than keep the first read's values, while the card
        // number still comes through.
        imate.cards.contactless.data.remove(0x9F61);
        imate.cards.contactless.data.remove(0x57);
        assertEquals(0, sdk.readRfCard(data, 2));
        assertEquals("6210985800000000017,,", data.getCardNoString() + "," + data.getHolderIdString() + "," + data.getTrack2String());
    }

    @Test
    public void pbocApduFetchesTheSelectAnswerWithGetResponseAndTestCardSeesTheSlots() {
        IMateStandIn imate = new IMateStandIn();
        HXiMateSDK sdk = connect(imate);
        imate.cards.contactless = cardA();
        // Slot 1 sees the contactless card and slot 0 holds nothing.
        assertTrue(sdk.pbocTestCard(1));
        assertFalse(sdk.pbocTestCard(0));
        ApduExchangeData apdu = new ApduExchangeData();
        apdu.reset();
        apdu.setSlot(1);
        assertEquals(0, sdk.pbocReset(apdu, 1));
        assertArrayEquals(cardA().atr(), apdu.getResetDataBytes());
        // SELECT by name with the 5-byte AID prefix A000000333; the answer is the card's FCI.
        byte[] select = UtilTools.HexString2Bytes("00A4040005A000000333");
        apdu.setApduInBytes(select);
        apdu.setInLength(select.length);
        assertEquals(0, sdk.pbocApdu(apdu));
        assertEquals("9000", UtilTools.Bytes2HexString(apdu.getStatus()));
        // Tag 84 of the FCI holds the full name the card selected: the prefix followed by 010101.
        assertEquals("A000000333010101", UtilTools.Bytes2HexString(BluetoothThread.getTlvTagValue(apdu.getApduOutBytes(), apdu.getOutLength(), 0x84)));
    }

    @Test
    public void swipeCardGivesTheTracksAndTheCardNumber() {
        IMateStandIn imate = new IMateStandIn();
        HXiMateSDK sdk = connect(imate);
        imate.cards.swipe("6222021234567890123=49121201234", "996222021234567890123=1561560000000000001003");
        MagCardData data = new MagCardData();
        assertEquals(0, sdk.swipeCard(data, 2));
        assertEquals("6222021234567890123=49121201234", data.getTrack2String());
        assertEquals("996222021234567890123=1561560000000000001003", data.getTrack3String());
        // The card number is track 2 up to its '='.
        assertEquals("6222021234567890123", data.getCardNoString());
    }

    @Test
    public void readIdInformationGivesTheTextFields() {
        IMateStandIn imate = new IMateStandIn();
        HXiMateSDK sdk = connect(imate);
        imate.cards.idCard = new String[] {"王小明", "男", "汉", "19900101", "北京市东城区示例街1号", "110101199001011234", "北京市公安局东城分局", "20200101", "20400101"};
        IdInformationData id = new IdInformationData();
        assertEquals(0, sdk.readIdInformation(id, 2));
        assertEquals("王小明", id.getNameString());
        assertEquals("男", id.getSexString());
        assertEquals("汉", id.getNationString());
        assertEquals("19900101", id.getBirthdayString());
        assertEquals("北京市东城区示例街1号", id.getAddressString());
        assertEquals("110101199001011234", id.getIdNumberString());
        assertEquals("北京市公安局东城分局", id.getIssuerString());
        assertEquals("20200101", id.getValidDateStartString());
        assertEquals("20400101", id.getValidDateEndString());
    }

    @Test
    public void waitEventGivesTheFirstEventTheMaskAllowsAndTimesOutOtherwise() {
        IMateStandIn imate = new IMateStandIn();
        HXiMateSDK sdk = connect(imate);
        imate.cards.contactless = cardA();
        // Two events are pending. Mask 0x07 admits both and gives 0x01, mask 0x06 leaves out 0x01
        // and gives 0x04, and 0x02 matches neither, so that wait times out.
        imate.cards.swipe("6222021234567890123=49121201234", "");
        assertArrayEquals(new byte[] {0x04}, sdk.waitEvent(0x06, 1));
        assertArrayEquals(new byte[] {0x01}, sdk.waitEvent(0x07, 1));
        assertNull(sdk.waitEvent(0x02, 1));
        assertEquals("等待超时", sdk.getErrorString());
    }

    @Test
    public void readIcCardReportsNoCardInTimeACardWithoutPbocAndACancel() throws Exception {
        IMateStandIn imate = new IMateStandIn();
        HXiMateSDK sdk = connect(imate);
        IcCardData data = new IcCardData();
        // No card is present, so the one-second wait ends with return code 1 and the timeout
        // error.
        assertEquals(1, sdk.readIcCard(data, 1));
        assertEquals("等待超时", data.getErrorString());

        PbocCardStandIn visa = cardA();
        // An AID outside the A000000333 prefix makes readIcCard return -5 with the
        // unsupported-application error.
        visa.aid = "A0000000031010";
        imate.cards.contact = visa;
        data = new IcCardData();
        assertEquals(-5, sdk.readIcCard(data, 1));
        assertEquals("应用不支持", data.getErrorString());

        MagCardData mag = new MagCardData();
        int[] ret = {-1};
        Thread swipe = new Thread(() -> ret[0] = sdk.swipeCard(mag, 30));
        swipe.start();
        // Cancel is repeated every 20 ms until the swipe thread ends, so a cancel that lands
        // before the swipe starts waiting does not leave it running its full 30 seconds.
        while (swipe.isAlive()) {
            sdk.cancel();
            swipe.join(20);
        }
        assertEquals(2, ret[0]);
        assertEquals("用户取消", mag.getErrorString());
    }

    @Test
    public void getTlvTagValueFindsTagsInsideTemplatesAndNullForAbsentOnes() {
        // 70 (length 0B) holds 77 (length 09), which holds 9F26 02 ABCD and 82 02 7C00: 5 + 4 = 9
        // bytes inside 77, and 2 + 9 = 11 = 0x0B inside 70.
        byte[] tlv = UtilTools.HexString2Bytes("700B77099F2602ABCD82027C00");
        assertArrayEquals(UtilTools.HexString2Bytes("ABCD"), BluetoothThread.getTlvTagValue(tlv, tlv.length, 0x9F26));
        assertArrayEquals(UtilTools.HexString2Bytes("7C00"), BluetoothThread.getTlvTagValue(tlv, tlv.length, 0x82));
        // Neither 9F27 nor 5A occurs at any level of the nesting, so both lookups give null.
        assertNull(BluetoothThread.getTlvTagValue(tlv, tlv.length, 0x9F27));
        assertNull(BluetoothThread.getTlvTagValue(tlv, tlv.length, 0x5A));
    }
}
