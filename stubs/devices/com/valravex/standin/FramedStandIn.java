// Device stand-in glue: a device that speaks the frames of HairpinBoxThread and BluetoothThread,
// 0xF2, 16-bit length, payload, CRC-16 (HairpinBoxThread.packFrame), in both directions.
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
                out.write(HairpinBoxThread.packFrame(reply, reply.length));
            }
        }
    }
}
