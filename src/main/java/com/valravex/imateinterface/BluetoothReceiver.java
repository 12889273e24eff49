/*
 * Handles Bluetooth ACL link broadcasts, and does nothing while BluetoothThread.getInstance()
 * returns null. A connection is only logged. A disconnect of a device with a known name starts the
 * reconnect routine on the BluetoothThread singleton, and the device name decides which routine
 * runs.
 */
package com.valravex.imateinterface;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //服务未启动，返回
        if (BluetoothThread.getInstance() == null) {
            return;
        }
        final String action = intent.getAction();
        // The device name is read once here and reused both for logging and for choosing which
        // reconnect routine to call.
        final BluetoothDevice device = intent .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String btname = device.getName();
        Log.i("zbh", "广播的action：" + action + "[" + btname + "]");
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            System.out.println("[" + btname + "] connected");
        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && btname != null){
            System.out.println("[" + btname + "] Disconnected");
            // The name checks run in order, so a name containing both "M35" and "iMate" takes the
            // M35Reconnect branch. A name containing "Dual-SPP", or matching none of the patterns,
            // triggers no reconnect.
            if(btname.contains("M35")||btname.contains("M36-")){
                BluetoothThread.getInstance().M35Reconnect();
            }else if(btname.contains("iMate")||btname.contains("IMFC")){
                BluetoothThread.getInstance().iMateReconnect();

            }else if(btname.contains("Dual-SPP")){

            }
        }

    }

}
