/*
 * Issues a blank card in HairpinBox with issueCard, then reads it back and runs a transaction on
 * it. Progress texts arrive as Message objects on the main looper's handler. They are only
 * collected after Robolectric's shadowOf(...).idle() runs the queue, so checks on log must follow
 * idle().
 */
package com.valravex.imateinterface.pbocissuecard;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.FENDAVO.Hairpinbox.HairpinBox;
import com.valravex.DeviceTest;
import com.valravex.imateinterface.IcCardData;
import com.valravex.imateinterface.pbochighsdk.PbocCardData;
import com.valravex.standin.HairpinBoxStandIn;
import com.valravex.standin.PbocCardStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PbocIssueCardTest extends DeviceTest {
    private final List<Object> log = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            log.add(msg.obj);
        }
    };

    @Test
    public void aBlankCardIssuedInTheBoxIsReadBackAndTransacts() {
        HairpinBox box = connect(new HairpinBoxStandIn().load(new PbocCardStandIn()));
        box.MoveCardToReader();
        box.moveCardToICC();
        IcCardData blank = new IcCardData();
        // Before issuing, the blank card cannot be read and gives -5.
        assertEquals(-5, box.readIcCard(blank));

        assertEquals(0, box.issueCard(handler));
        shadowOf(Looper.getMainLooper()).idle();
        // The first progress text is the reset notice, and the last is the completion notice.
        assertEquals("卡片复位成功", log.get(0));
        assertTrue(log.contains("写入默认PIN成功"));
        assertEquals("发卡完成", log.get(log.size() - 1));

        // the values HairpinBox.issueCard gives
        IcCardData data = new IcCardData();
        // These values are the ones issueCard writes, so they change together with it.
        assertEquals(0, box.readIcCard(data));
        assertEquals("8888800000123456", data.getCardNoString());
        assertEquals("250802", data.getExpireDateString());
        assertEquals("testholder", data.getHolderNameString());
        assertEquals("110101199001011234", data.getHolderIdString());
        assertEquals("01", data.getPanSequenceNoString());
        assertTrue(data.getTrack2String().toUpperCase().startsWith("8888800000123456D2508"));

        PbocCardData trans = new PbocCardData();
        assertEquals(0, box.readIcCardField55("20260301120000", 1, 0, 100, trans));
        assertEquals("8888800000123456", trans.getCardNoString());
        // Amount 100 appears as tag 9F02, length 06, value 000000000100.
        assertTrue(trans.getField55String().contains("9F0206000000000100"));
    }

    @Test
    public void issuingWithNoCardInTheReaderFailsWithItsReason() {
        HairpinBox box = connect(new HairpinBoxStandIn());
        // With no card, the reset step fails with -3, and getErrorMsg nests the reset error with
        // its codes.
        assertEquals(-3, box.issueCard(handler));
        assertEquals("错误:卡片复位失败:错误:IC 卡位置错误[43][-3]", box.getErrorMsg());
    }
}
