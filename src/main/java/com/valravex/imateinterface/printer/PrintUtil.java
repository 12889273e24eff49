package com.valravex.imateinterface.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public class PrintUtil {
    public PrintUtil(Context context, Handler handler, BluetoothAdapter adapter) { }
    public BluetoothDevice getPrinterDevice() { throw new UnsupportedOperationException("not yet"); }
    public void openPrinter() { throw new UnsupportedOperationException("not yet"); }
    public void printText(String text) { throw new UnsupportedOperationException("not yet"); }
    public void closePrinter() { throw new UnsupportedOperationException("not yet"); }
}
