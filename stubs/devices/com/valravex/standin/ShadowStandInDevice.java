// Device stand-in glue: Robolectric gives every BluetoothDevice one shared socket; this shadow gives
// each connection to a bonded stand-in a socket of its own, and the device its stand-in's name.
package com.valravex.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowStandInDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected String getName() {
        StandIn standIn = StandIn.BONDED.get(device.getAddress());
        return standIn != null ? standIn.name : super.getName();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowStandInSocket) Shadow.extract(socket)).address = device.getAddress();
        return socket;
    }
}
