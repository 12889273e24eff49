// Stand-in for the iMate's serial ports (command 0x69, port byte 0) and module ports (command 0x6A,
// port byte = the port number): sub-command 1 powers the port on (the rest of the request is its
// baud, parity and power pin, handed to the device), 2 powers it off, 3 sends bytes to the device
// on the port, 4 polls the bytes it sent back (at most `pollSize` a poll), 5 changes the baud.
// A port with no device, or not powered, fails with status 1.
package com.valravex.standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class SerialPorts implements Function<byte[], byte[]> {
    /** A device on a port. */
    public interface Device {
        /** The port was powered on with these parameters (the request bytes after the sub-command). */
        default void powerOn(byte[] params) {
        }

        /** Bytes the phone sent; returns the bytes the device answers (may be empty). */
        byte[] receive(byte[] data);

        /** Bytes the device sends later, unasked (a module that answers once a finger is placed); read at each poll. */
        default byte[] poll() {
            return new byte[0];
        }
    }

    private final Map<Integer, Device> devices = new ConcurrentHashMap<>();
    private final Map<Integer, ByteArrayOutputStream> pending = new ConcurrentHashMap<>();
    public volatile int pollSize = 512;

    public void attach(int port, Device device) {
        devices.put(port, device);
    }

    @Override
    public synchronized byte[] apply(byte[] req) {
        int port = req[1] & 0xFF;
        Device device = devices.get(port);
        if (device == null || req.length < 3) {
            return IMateStandIn.fail();
        }
        ByteArrayOutputStream out = pending.computeIfAbsent(port, p -> new ByteArrayOutputStream());
        switch (req[2]) {
            case 1:
            case 5:
                out.reset();
                device.powerOn(Arrays.copyOfRange(req, 3, req.length));
                return IMateStandIn.ok(new byte[0]);
            case 2:
                out.reset();
                return IMateStandIn.ok(new byte[0]);
            case 3: {
                int len = (req[3] & 0xFF) * 256 + (req[4] & 0xFF);
                out.writeBytes(device.receive(Arrays.copyOfRange(req, 5, 5 + len)));
                return IMateStandIn.ok(new byte[0]);
            }
            case 4: {
                out.writeBytes(device.poll());
                byte[] all = out.toByteArray();
                int n = Math.min(all.length, pollSize);
                out.reset();
                out.write(all, n, all.length - n);
                return IMateStandIn.ok(Arrays.copyOf(all, n));
            }
            default:
                return IMateStandIn.fail();
        }
    }
}
