// Stand-in for the ZhongZheng fingerprint module, on the iMate's module port (0x6A, the port the
// drivers pick for the iMate's version) and, when so configured, on its serial port (0x69), where
// ExtFingerZhongzheng looks for it. A frame is 0x02, the payload's length (2 bytes), the payload and
// the XOR of these, then 0x03; between 0x02 and 0x03 each byte goes as two characters 0x30 + nibble
// (a frame may also come as plain bytes); a frame whose XOR does not match is dropped. A request is
// a command and its parameters; a reply is the status (0 done, 1 failed, 8 no finger in time), the
// command and the data. Commands: 0x05 reset (no reply), 0x09 version, 0x0B the template and
// 0x0C / 0x1C / 0x2C the feature (both the finger's feature), 0x2E the finger's image: all of it in
// one reply, or, given a packet number and size, that packet, sent back in plain bytes with the
// packet number (2 bytes) after the command. Captures answer from the finger placed on the sensor;
// with none they wait `waitMillis` for one.
package com.valravex.standin;

import com.valravex.imateinterface.UtilTools;

import java.util.Arrays;

public class FingerModule implements SerialPorts.Device {
    static final String VERSION = "ZZ-FPM V2.1";
    /** how long a capture waits for a finger before it answers 8 */
    public volatile int waitMillis = 3000;
    /** the finger on the sensor: {feature, image}, or null */
    private volatile byte[][] finger;
    /** the capture waiting for a finger */
    private byte[] capture;
    private long deadline;

    public FingerModule(IMateStandIn imate, boolean onSerialPort) {
        String v = imate.version;
        int port = v.contains("IMATEMINI") || v.contains("IMATE5.0") || v.contains("IMATEIV1.1") ? 4
                : v.contains("IMATEIII") ? 5 : 3;
        imate.modulePorts.attach(port, this);
        if (onSerialPort) {
            imate.serialPort.attach(0, this);
        }
    }

    /** Puts a finger on the sensor: its feature and its image (gray bytes, row by row). */
    public void place(byte[] feature, byte[] image) {
        finger = new byte[][] {feature, image};
    }

    public void lift() {
        finger = null;
    }

    @Override
    public synchronized void powerOn(byte[] params) {
        capture = null;
    }

    @Override
    public synchronized byte[] receive(byte[] frame) {
        byte[] body = Arrays.copyOfRange(frame, 1, frame.length - 1), msg = body;
        if ((frame[1] & 0xF0) == 0x30) {
            UtilTools.TwoOne3x(body, msg = new byte[body.length / 2]);
        }
        int len = msg.length < 3 ? -1 : (msg[0] & 0xFF) * 256 + (msg[1] & 0xFF);
        if (msg.length != len + 3 || len == 0 || UtilTools.XOR(msg) != 0) {
            return new byte[0];
        }
        byte[] req = Arrays.copyOfRange(msg, 2, 2 + len);
        switch (req[0]) {
            case 0x05:
                capture = null;
                return new byte[0];
            case 0x09:
                return frame(true, req[0], 0, VERSION.getBytes());
            case 0x0B: case 0x0C: case 0x1C: case 0x2C: case 0x2E:
                capture = req;
                deadline = System.currentTimeMillis() + waitMillis;
                return poll();
            default:
                return frame(true, req[0], 1, new byte[0]);
        }
    }

    @Override
    public synchronized byte[] poll() {
        byte[][] f = finger;
        byte[] req = capture;
        if (req == null || f == null && System.currentTimeMillis() < deadline) {
            return new byte[0];
        }
        capture = null;
        boolean packet = req[0] == 0x2E && req.length >= 7;
        byte[] data = f == null ? new byte[0] : req[0] != 0x2E ? f[0] : f[1];
        if (packet) {
            int size = (req[5] & 0xFF) * 256 + (req[6] & 0xFF), from = Math.min((req[4] & 0xFF) * size, data.length);
            byte[] part = Arrays.copyOfRange(data, from, Math.min(from + size, data.length));
            data = new byte[part.length + 2];
            data[1] = req[4];
            System.arraycopy(part, 0, data, 2, part.length);
        }
        return frame(!packet, req[0], f == null ? 8 : 0, data);
    }

    private static byte[] frame(boolean coded, byte command, int status, byte[] data) {
        byte[] msg = new byte[data.length + 5];
        msg[0] = (byte) ((data.length + 2) >> 8);
        msg[1] = (byte) (data.length + 2);
        msg[2] = (byte) status;
        msg[3] = command;
        System.arraycopy(data, 0, msg, 4, data.length);
        msg[msg.length - 1] = UtilTools.XOR(msg);
        byte[] body = msg;
        if (coded) {
            UtilTools.OneTwo3x(msg, body = new byte[msg.length * 2]);
        }
        byte[] f = new byte[body.length + 2];
        f[0] = 0x02;
        System.arraycopy(body, 0, f, 1, body.length);
        f[f.length - 1] = 0x03;
        return f;
    }
}
