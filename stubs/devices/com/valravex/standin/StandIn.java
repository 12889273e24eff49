// Device stand-in glue: a Bluetooth device that is not here. Bonding one puts it among the phone's
// bonded devices under its name; each connection to it gets a link of its own, served on its own
// thread by serve(). drop() breaks the link as a device switched off would.
package com.valravex.standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public abstract class StandIn {
    static final Map<String, StandIn> BONDED = new ConcurrentHashMap<>();
    private static int nextAddress = 1;

    public final String name;
    public final String address;
    private volatile ByteQueue toDevice, fromDevice;

    protected StandIn(String name) {
        this.name = name;
        synchronized (StandIn.class) {
            this.address = String.format("00:11:22:33:44:%02X", nextAddress++);
        }
    }

    /** Serves one connection until the link closes: reads requests from in, writes answers to out. */
    protected abstract void serve(InputStream in, OutputStream out) throws IOException;

    /** Puts the device among the bonded devices; returns it. */
    public <T extends StandIn> T bond() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BONDED.put(address, this);
        refreshBonded();
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }

    public void unbond() {
        BONDED.remove(address);
        drop();
        refreshBonded();
    }

    /** Forgets every bonded stand-in (between tests). */
    public static void unbondAll() {
        for (StandIn s : BONDED.values()) {
            s.unbond();
        }
    }

    private static void refreshBonded() {
        Set<BluetoothDevice> devices = new HashSet<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (String address : BONDED.keySet()) {
            devices.add(adapter.getRemoteDevice(address));
        }
        shadowOf(adapter).setBondedDevices(devices);
    }

    /** Breaks the current link, if any. */
    public void drop() {
        if (toDevice != null) toDevice.close();
        if (fromDevice != null) fromDevice.close();
    }

    public boolean isLinked() {
        return toDevice != null && fromDevice != null;
    }

    /** Opens a new link: returns {stream the phone reads, stream the phone writes}. */
    Object[] open() {
        drop();
        final ByteQueue to = new ByteQueue();
        final ByteQueue from = new ByteQueue();
        toDevice = to;
        fromDevice = from;
        Thread t = new Thread(() -> {
            try {
                serve(to.in, from.out);
            } catch (IOException ignored) {
                // the link closed
            } finally {
                to.close();
                from.close();
                if (toDevice == to) {
                    toDevice = null;
                    fromDevice = null;
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
        return new Object[] {from.in, to.out};
    }
}
