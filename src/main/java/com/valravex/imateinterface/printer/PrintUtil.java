package com.valravex.imateinterface.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * T7蓝牙打印机：已配对、名字含有"T7"的设备，通过SPP连接；文本以GBK编码发送（打印机按GBK打印中文），
 * 每次打印以换行结束。打开、关闭的结果以DoPrint的代码发给handler。
 */
public class PrintUtil {
    private Handler mHandler;
    private BluetoothAdapter mAdapter;
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;

    /**
     * The context is not kept.
     */
    public PrintUtil(Context context, Handler handler, BluetoothAdapter adapter) {
        mHandler = handler;
        mAdapter = adapter;
    }

    // 已配对的T7打印机，没有时返回null
    public BluetoothDevice getPrinterDevice() {
        if (mAdapter == null) {
            return null;
        }
        // Returns the first matching device in getBondedDevices order. getName can return null,
        // hence the check.
        for (BluetoothDevice device : mAdapter.getBondedDevices()) {
            String name = device.getName();
            if (name != null && name.contains("T7")) {
                return device;
            }
        }
        return null;
    }

    public void openPrinter() {
        BluetoothDevice device = getPrinterDevice();
        if (device == null) {
            Log.i("zbh", "没有配对的T7打印机");
            // Without a device, OPEN_FAIL is sent and the socket fields are left unchanged.
            mHandler.sendEmptyMessage(DoPrint.OPEN_FAIL);
            return;
        }
        try {
            mSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            // connect() blocks until the link is up or fails, so openPrinter should run off the UI
            // thread.
            mSocket.connect();
            mOutStream = mSocket.getOutputStream();
        } catch (IOException e) {
            Log.i("zbh", "打印机连接失败:" + e.getMessage());
            // Clearing the half-open socket and stream makes later printText calls refuse.
            close();
            mHandler.sendEmptyMessage(DoPrint.OPEN_FAIL);
            return;
        }
        mHandler.sendEmptyMessage(DoPrint.OPEN_OK);
    }

    public void printText(String text) {
        // Printing before a successful open is dropped, with only a log entry.
        if (mOutStream == null) {
            Log.i("zbh", "打印机没有打开");
            return;
        }
        try {
            // An unsupported GBK charset would throw UnsupportedEncodingException, an IOException,
            // which the catch below handles.
            mOutStream.write((text + "\n").getBytes("GBK"));
            mOutStream.flush();
        } catch (IOException e) {
            Log.i("zbh", "打印失败:" + e.getMessage());
        }
    }

    /**
     * CLOSE is sent even if the printer was never opened.
     */
    public void closePrinter() {
        close();
        mHandler.sendEmptyMessage(DoPrint.CLOSE);
    }

    private void close() {
        try {
            // A close error is only logged, and both fields are still cleared.
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            Log.i("zbh", "mSocket.close:" + e.getMessage());
        }
        mSocket = null;
        mOutStream = null;
    }
}
