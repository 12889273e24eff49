/*
 * Callback contract through which an implementer receives a Bluetooth connection state as an
 * integer.
 */
package com.valravex.imateinterface;

public interface BluetoothLeListener {
    /**
     * 回调蓝牙的连接状态。
     *
     * @param mConnectionState
     */
    void onConnectionStateChange(int mConnectionState);
}
