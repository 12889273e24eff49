/*
 * Tests HairpinBox against a HairpinBoxStandIn bonded through DeviceTest.connect. It covers link
 * and LED state, version and status codes, and card moves to the reader, the IC position, the bin
 * or out. It also covers the error text of refused commands, reset and APDU exchange, reading card
 * data, and -9 before a link exists. status() packs the reader, stack and bin codes into three
 * characters, so each move can be checked as one string.
 */
package com.FENDAVO.Hairpinbox;

import com.valravex.DeviceTest;
import com.valravex.imateinterface.ApduExchangeData;
import com.valravex.imateinterface.IcCardData;
import com.valravex.imateinterface.UtilTools;
import com.valravex.standin.HairpinBoxStandIn;
import com.valravex.standin.IMateStandIn;
import com.valravex.standin.PbocCardStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HairpinBoxTest extends DeviceTest {
    private final HairpinBox box = HairpinBox.getInstance();

    /**
     * The sequence "02", id and expiry "301231" are fixed, and track 2 is built from the PAN.
     * readIcCardReadsTheCardPutInTheStack checks these values come back.
     */
    static PbocCardStandIn card(String pan) {
        return new PbocCardStandIn(pan, "02", "张三", "110101198001010011", "301231", pan + "=30122200000");
    }

    private String status() {
        HairpinBoxStatus status = new HairpinBoxStatus();
        assertEquals(0, box.checkBoxStatus(status));
        // Each int code is cast to a char, so the result reads like "010". checkBoxStatus itself
        // must return 0.
        return "" + (char) status.getReaderCode() + (char) status.getCardBoxCode() + (char) status.getRecycleBinCode();
    }

    @Test
    public void connectTurnsTheLedOnAndCloseTurnsItOff() {
        // connect must still find the box while this other bonded device is present.
        new IMateStandIn(null).bond();   // a bonded device whose name is not cached
        HairpinBoxStandIn standIn = new HairpinBoxStandIn();
        connect(standIn);
        assertTrue(standIn.led);
        box.closeBT();
        assertFalse(standIn.led);
        // After closeBT, commands answer -9 as they do with no link.
        assertEquals(-9, box.initDevice());
    }

    @Test
    public void versionInitAndStatus() {
        HairpinBoxStandIn standIn = new HairpinBoxStandIn();
        standIn.version = "HPBOX-V3.2";
        connect(standIn.load(card("6212340000000001")));
        assertEquals("HPBOX-V3.2", box.GetFirmwareVersion().trim());
        assertEquals(0, box.initDevice());
        // With one card loaded and nothing moved, the codes read "010".
        assertEquals("010", status());
    }

    @Test
    public void aCardGoesFromTheStackToTheReaderAndIntoTheBinOrOut() {
        PbocCardStandIn first = card("6212340000000001"), second = card("6212340000000002");
        HairpinBoxStandIn standIn = new HairpinBoxStandIn().load(first, second);
        connect(standIn);
        // The reader code goes 0 → 1 after MoveCardToReader ("110") and → 2 after moveCardToICC
        // ("210"). The stack code stays 1 while the second card waits.
        assertEquals(0, box.MoveCardToReader());
        assertEquals("110", status());
        assertEquals(0, box.moveCardToICC());
        assertEquals("210", status());
        assertEquals(0, box.takebackCard());
        // The bin holds the first card and the second leaves through PushCard. The status then
        // reads "000" even though the bin holds a card; the next test shows a full bin as "101".
        assertEquals(Arrays.asList(first), standIn.bin);
        assertEquals(0, box.MoveCardToReader());
        assertEquals(0, box.PushCard());
        assertEquals(Arrays.asList(second), standIn.pushedOut);
        assertEquals("000", status());
    }

    @Test
    public void refusalsComeBackAsTheBoxsErrorTextAndCode() {
        HairpinBoxStandIn standIn = new HairpinBoxStandIn();
        standIn.binCapacity = 1;
        connect(standIn.load(card("6212340000000001"), card("6212340000000002")));
        // With no card at the reader, PushCard is refused with -2 and code 02 in the text.
        assertEquals(-2, box.PushCard());
        assertEquals("错误:命令无法执行[02]", box.getErrorMsg());
        box.MoveCardToReader();
        box.takebackCard();
        box.MoveCardToReader();
        // Capacity 1 is used up by the first takeback, so the second takeback is refused with AB.
        assertEquals(-2, box.takebackCard());
        assertEquals("错误:回收仓卡满[AB]", box.getErrorMsg());
        assertEquals("101", status());
        box.PushCard();
        // One card is in the bin and one was pushed out, so the stack is empty.
        assertEquals(-2, box.MoveCardToReader());
        assertEquals("错误:发卡箱无卡[A0]", box.getErrorMsg());
    }

    @Test
    public void resetApduAndCloseOnTheBoxsCard() {
        connect(new HairpinBoxStandIn().load(card("6212340000000001")));
        ApduExchangeData apdu = new ApduExchangeData();
        apdu.reset();
        // A reset before the card reaches the IC position fails with code 43.
        assertEquals(-2, box.pbocReset(apdu));
        assertEquals("错误:IC 卡位置错误[43]", apdu.getErrorString());
        box.MoveCardToReader();
        box.moveCardToICC();
        apdu.setSlot(1);
        // Slot 1 gives -4. After apdu.reset(), the reset succeeds and the ATR starts with 3B.
        assertEquals(-4, box.pbocReset(apdu));
        apdu.reset();
        assertEquals(0, box.pbocReset(apdu));
        assertEquals("3B", UtilTools.Bytes2HexString(apdu.getResetDataBytes()).substring(0, 2));
        // A SELECT of an 8-byte AID: 5 header bytes plus 8 gives the length of 13.
        apdu.setApduInBytes(UtilTools.HexString2Bytes("00A4040008A000000333010101"));
        apdu.setInLength(13);
        assertEquals(0, box.pbocApdu(apdu));
        assertEquals("9000", UtilTools.Bytes2HexString(apdu.getStatus()));
        assertTrue(UtilTools.Bytes2HexString(apdu.getApduOutBytes()).startsWith("6F"));
        // The FCI must return the selected AID in tag 84 with length 08.
        assertTrue(UtilTools.Bytes2HexString(apdu.getApduOutBytes()).contains("8408A000000333010101"));
        assertEquals(0, box.pbocCloseCard(0));
        // After pbocCloseCard the card is no longer active, so the exchange fails with code 65.
        assertEquals(-2, box.pbocApdu(apdu));
        assertEquals("错误:IC 卡或 SAM 卡未激活[65]", apdu.getErrorString());
    }

    @Test
    public void readIcCardReadsTheCardPutInTheStack() {
        connect(new HairpinBoxStandIn().load(card("6212340000000077")));
        box.MoveCardToReader();
        box.moveCardToICC();
        IcCardData data = new IcCardData();
        assertEquals(0, box.readIcCard(data));
        assertEquals("6212340000000077", data.getCardNoString());
        assertEquals("02", data.getPanSequenceNoString());
        assertEquals("张三", data.getHolderNameString());
        assertEquals("110101198001010011", data.getHolderIdString());
        assertEquals("301231", data.getExpireDateString());
    }

    @Test
    public void aCommandBeforeTheLinkIsUpGetsMinus9() {
        // With a null callback and no bonded box, commands answer -9 at once.
        box.connectBT(null);
        assertEquals(-9, box.initDevice());
        assertEquals("错误:蓝牙未连接[-9]", box.getErrorMsg());
        // Waiting for the "no device" log line ends the first search before the bond is made.
        waitFor(() -> ShadowLog.getLogsForTag("HairpinBoxThread").stream().anyMatch(l -> l.msg.contains("hasn't Dual-SPP")));
        // once that search has ended, a later connectBT finds the box bonded since
        new HairpinBoxStandIn().bond();
        // Retries connectBT until initDevice answers 0, within waitFor's 5 seconds.
        waitFor(() -> {
            box.connectBT(null);
            return box.initDevice() == 0;
        });
    }
}
