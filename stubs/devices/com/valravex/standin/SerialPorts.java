// Stand-in for the iMate's serial ports (command 0x69, port byte 0) and module ports (command 0x6A,
// port byte = the port number): sub-command 1 powers the port on (the rest of the request is its
// baud, parity and power pin, handed to the device), 2 powers it off, 3 sends bytes to the device
// on the port, 4 polls the next packet it sent back, whole (a packet longer than POLL_SIZE comes
// in parts of that size), 5 changes the baud.
// A port with no device, or not powered, fails with status 1.
package com.valravex.standin;

import java.util.ArrayDeque;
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
    private final Map<Integer, ArrayDeque<byte[]>> pending = new ConcurrentHashMap<>();
    /** the most a poll carries: the 2048-byte reply buffer of the module drivers, less the status byte */
    private static final int POLL_SIZE = 2047;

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
        ArrayDeque<byte[]> out = pending.computeIfAbsent(port, p -> new ArrayDeque<>());
        switch (req[2]) {
            case 1:
            case 5:
                out.clear();
                device.powerOn(Arrays.copyOfRange(req, 3, req.length));
                return IMateStandIn.ok(new byte[0]);
            case 2:
                out.clear();
                return IMateStandIn.ok(new byte[0]);
            case 3: {
                int len = (req[3] & 0xFF) * 256 + (req[4] & 0xFF);
                queue(out, device.receive(Arrays.copyOfRange(req, 5, 5 + len)));
                return IMateStandIn.ok(new byte[0]);
            }
            case 4: {
                queue(out, device.poll());
                byte[] packet = out.isEmpty() ? new byte[0] : out.poll();
                if (packet.length > POLL_SIZE) {
                    out.addFirst(Arrays.copyOfRange(packet, POLL_SIZE, packet.length));
                    packet = Arrays.copyOf(packet, POLL_SIZE);
                }
                return IMateStandIn.ok(packet);
            }
            default:
                return IMateStandIn.fail();
        }
    }

    private static void queue(ArrayDeque<byte[]> out, byte[] packet) {
        if (packet.length > 0) {
            out.add(packet);
        }
    }
}
