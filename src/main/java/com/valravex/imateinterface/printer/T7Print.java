/*
 * Adapts a Bluetooth printer, reached through PrintUtil on the default Bluetooth adapter, to the
 * common printer contract used by DoPrint.
 */
package com.valravex.imateinterface.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public class T7Print implements PrinterInterface{
    private Context context;

    private PrintUtil printUtil;
    BluetoothDevice device;
    private Handler mhandler;
    public T7Print(Context context,Handler handler){
        this.context = context;
        mhandler = handler;

        printUtil = new PrintUtil(context,mhandler, BluetoothAdapter.getDefaultAdapter());
        device = printUtil.getPrinterDevice();
    }

    public void openPrinter(){
        printUtil.openPrinter();
    }
    public void closePrinter(){
        printUtil.closePrinter();
    }

    public void printText(String text){
        printUtil.printText(text);
        // PRINT_OK is posted as soon as printUtil.printText returns. The print result itself is
        // not inspected here.
        mhandler.sendEmptyMessage(DoPrint.PRINT_OK);
    }

    @Override
    public void printText(String title, String text, int textFontSize, int Pages) {
        mhandler.sendEmptyMessage(DoPrint.PRINT_NOT_SUPPORT);
    }
}
