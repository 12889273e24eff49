// Device stand-in glue: a Bluetooth socket whose connect() opens a new link to the bonded stand-in
// at its address, and fails when none is bonded there.
package com.valravex.standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowStandInSocket extends ShadowBluetoothSocket {
    String address;
    private InputStream in;
    private OutputStream out;

    @Implementation
    @Override
    protected void connect() throws IOException {
        StandIn standIn = StandIn.BONDED.get(address);
        if (standIn == null) {
            throw new IOException("no device answers at " + address);
        }
        Object[] link = standIn.open();
        in = (InputStream) link[0];
        out = (OutputStream) link[1];
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return in;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return out;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        // Stays true after close(), because close() leaves in set; Android's BluetoothSocket
        // reports false once closed.
        return in != null;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (in != null) in.close();
        if (out != null) out.close();
    }
}
