/*
 * Drives DoPrint against a bonded T7 printer and against the M36 model, which prints through the
 * LandiMPos class over the iMate pinpad link. DoPrint reports each step as msg.what to the
 * handler, in the order openPrinter, each printText, then closePrinter. delivered() idles the main
 * looper so all queued codes are in the list before it is compared.
 */
package com.valravex.imateinterface.printer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.android.mpos.reader.LandiMPos;
import com.valravex.DeviceTest;
import com.valravex.iMateSDK.HXiMateSDK;
import com.valravex.imateinterface.pinpad.Pinpad;
import com.valravex.standin.IMateStandIn;
import com.valravex.standin.T7PrinterStandIn;
import com.valravex.standin.VendorDeviceStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PrintTest extends DeviceTest {
    private final List<Integer> codes = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            codes.add(msg.what);
        }
    };

    /**
     * Call this only after the last DoPrint step; codes posted later would be missed.
     */
    private List<Integer> delivered() {
        shadowOf(Looper.getMainLooper()).idle();
        return codes;
    }

    @Test
    public void t7PrintsChineseAndAsciiLinesAndRefusesTheTitledPrint() {
        T7PrinterStandIn printer = new T7PrinterStandIn().bond();
        DoPrint print = new DoPrint(context, handler);
        print.openPrinter();
        print.printText("交易凭证 商户：华信");
        print.printText("AMOUNT 100.00");
        // The titled form is refused on the T7 with PRINT_NOT_SUPPORT and prints nothing, so only
        // two lines reach the paper.
        print.printText("Title", "text", 1, 2);
        print.closePrinter();
        assertEquals(Arrays.asList(DoPrint.OPEN_OK, DoPrint.PRINT_OK, DoPrint.PRINT_OK, DoPrint.PRINT_NOT_SUPPORT,
                DoPrint.CLOSE), delivered());
        // The printer's output may lag the codes, so the test waits for the last line before
        // comparing the whole text.
        waitFor(() -> printer.printed().contains("100.00\n"));
        assertEquals("交易凭证 商户：华信\nAMOUNT 100.00\n", printer.printed());
    }

    @Test
    public void t7OpenFailsWithNoPrinterBonded() {
        new DoPrint(context, handler).openPrinter();
        // Without a bonded printer only OPEN_FAIL is sent; no CLOSE follows because close was
        // never called.
        assertEquals(Arrays.asList(DoPrint.OPEN_FAIL), delivered());
    }

    @Test
    public void m36PrintsOnTheLinkOfTheM35ModelAndReportsOutOfPaper() {
        new VendorDeviceStandIn("M36-0008").bond();
        HXiMateSDK sdk = connect(new IMateStandIn());
        // The pinpad is set to the M35 model and powered on first, since the M36 prints over that
        // link.
        sdk.Pinpad_setPinpadModel(Pinpad.M35_MODEL);
        assertEquals(0, sdk.Pinpad_PowerOn());
        // LandiMPos.paper and paperOut are static, so they are cleared and reset here to keep
        // other tests apart.
        LandiMPos.paper.clear();
        DoPrint print = new DoPrint(context, handler);
        print.setPrinterModel(DoPrint.M36_MODEL);
        print.openPrinter();
        print.printText("签购单 SALE");
        print.printText("收据", "金额 100.00", 1, 2);
        LandiMPos.paperOut = true;
        // While paperOut is set this line reports PRINT_OUT_OF_PAPER and never reaches the paper.
        print.printText("lost");
        LandiMPos.paperOut = false;
        print.closePrinter();
        assertEquals(Arrays.asList(DoPrint.OPEN_OK, DoPrint.PRINT_OK, DoPrint.PRINT_OK, DoPrint.PRINT_OUT_OF_PAPER,
                DoPrint.CLOSE), delivered());
        // Each entry is the copy number, alignment, size and text. The titled call yields two
        // copies, each a centred ZOME3X3 title followed by a left-aligned ZOME2X2 body.
        assertEquals(Arrays.asList("1 LEFT NORMAL 签购单 SALE", "1 MID ZOME3X3 收据", "1 LEFT ZOME2X2 金额 100.00",
                "2 MID ZOME3X3 收据", "2 LEFT ZOME2X2 金额 100.00"), LandiMPos.paper);
    }
}
