/*
 * Drives the slip printer of the LandiMPos reader singleton. Text becomes lists of print lines,
 * and the reader's asynchronous success and error callbacks become DoPrint status messages on the
 * supplied Handler. Opening and closing need no device call here and only post their status.
 */
package com.valravex.imateinterface.printer;

import android.content.Context;
import android.os.Handler;

import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosPrintTextLine;

import java.util.ArrayList;

public class M36Print implements PrinterInterface{
    private Handler mHandler;
    private LandiMPos reader;
    public M36Print(Context context, Handler handler) {
        mHandler = handler;
        reader = LandiMPos.getInstance(context);
    }

    public void openPrinter() {
        // No explicit open step; report success right away
        mHandler.sendEmptyMessage(DoPrint.OPEN_OK);
    }

    public void closePrinter() {
        mHandler.sendEmptyMessage(DoPrint.CLOSE);
    }

    /**
     * Builds one left-aligned, normal-font line tagged with page 1, and prints it as a single
     * page.
     */
    public void printText(String text) {
        ArrayList<MPosPrintLine> printData = new ArrayList<MPosPrintLine>();
        MPosPrintTextLine printLine1 = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, (byte) 1, text);
        printData.add(printLine1);
        reader.printSlip(1, printData, 2, new BasicReaderListeners.PrintListener(){
            @Override
            public void onPrintSucc() {
                mHandler.sendEmptyMessage(DoPrint.PRINT_OK);
            }

            @Override
            public void onError(int code, String errMsg) {
                // Only these three reader codes are mapped to a status, and any other error code
                // posts no message.
                if (code == 36400)
                    mHandler.sendEmptyMessage(DoPrint.PRINT_ERR);
                else if (code == 36401)
                    mHandler.sendEmptyMessage(DoPrint.PRINT_OUT_OF_PAPER);
                else if (code == 36355)
                    mHandler.sendEmptyMessage(DoPrint.PRINT_NOT_SUPPORT);

            }

        });
    }

    public void printText(String title, String text, int textFontSize, int Pages) {
        MPosPrintLine.Font size;
        // textFontSize picks the body font: 0 gives normal, 1 gives ZOME2X2 and 2 gives ZOME3X3.
        // Any other value falls back to normal. The title always uses ZOME3X3.
        if(textFontSize == 0)
            size = MPosPrintLine.Font.NORMAL;
        else if(textFontSize == 1)
            size = MPosPrintLine.Font.ZOME2X2;
        else if(textFontSize == 2)
            size = MPosPrintLine.Font.ZOME3X3;
        else
            size = MPosPrintLine.Font.NORMAL;
        ArrayList<MPosPrintLine> printData = new ArrayList<MPosPrintLine>();
        // Each page gets a centred title line followed by the body line, both tagged with that
        // page number. Pages = 2 yields four lines tagged 1, 1, 2, 2, and a Pages value of zero or
        // less yields an empty list.
        for (int i = 1; i <= Pages; i++) {
            MPosPrintTextLine titleLine = new MPosPrintTextLine(MPosPrintLine.AlignPosition.MID, MPosPrintLine.Font.ZOME3X3, (byte) i, title);
            MPosPrintTextLine textLine = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, size, (byte) i, text);
            printData.add(titleLine);
            printData.add(textLine);
        }
        // The byte cast keeps only the low 8 bits of Pages, so 300 would become 44. The per-line
        // casts inside the loop behave the same way.
        reader.printSlip((byte) Pages, printData, 10, new BasicReaderListeners.PrintListener() {
            @Override
            public void onPrintSucc() {
                mHandler.sendEmptyMessage(DoPrint.PRINT_OK);
            }

            @Override
            public void onError(int code, final String errMsg) {
                // Uses the same code-to-status mapping as the single-line print.
                if (code == 36400)
                    mHandler.sendEmptyMessage(DoPrint.PRINT_ERR);
                else if (code == 36401)
                    mHandler.sendEmptyMessage(DoPrint.PRINT_OUT_OF_PAPER);
                else if (code == 36355)
                    mHandler.sendEmptyMessage(DoPrint.PRINT_NOT_SUPPORT);
            }

        });
    }
}
