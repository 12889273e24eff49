// Device stand-in glue: a device that speaks the frames of HairpinBoxThread and BluetoothThread,
// 0xF2, 16-bit length, payload, CRC-16 (HairpinBoxThread.GetCrc), in both directions.
package com.valravex.standin;

import com.FENDAVO.Hairpinbox.HairpinBoxThread;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FramedStandIn extends StandIn {
    protected FramedStandIn(String name) {
        super(name);
    }

    /** The reply payload for one request payload; null sends no reply. */
    protected abstract byte[] answer(byte[] request);

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        DataInputStream data = new DataInputStream(in);
        while (true) {
            if (data.readUnsignedByte() != 0xF2) {
                continue;
            }
            byte[] head = {(byte) 0xF2, 0, 0};
            data.readFully(head, 1, 2);
            byte[] frame = new byte[(head[1] & 0xFF) * 256 + (head[2] & 0xFF) + 5];
            System.arraycopy(head, 0, frame, 0, 3);
            data.readFully(frame, 3, frame.length - 3);
            short crc = HairpinBoxThread.GetCrc(frame, frame.length - 2);
            if (frame[frame.length - 2] != (byte) (crc >> 8) || frame[frame.length - 1] != (byte) crc) {
                continue;
            }
            byte[] request = new byte[frame.length - 5];
            System.arraycopy(frame, 3, request, 0, request.length);
            byte[] reply = answer(request);
            if (reply != null) {
                out.write(frame(reply));
            }
        }
    }

    static byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0xF2;
        f[1] = (byte) (payload.length >> 8);
        f[2] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        short crc = HairpinBoxThread.GetCrc(f, payload.length + 3);
        f[payload.length + 3] = (byte) (crc >> 8);
        f[payload.length + 4] = (byte) crc;
        return f;
    }
}
