/*
 * Holds the shared receive state for the hairpin box link in static fields, each access guarded by
 * the class lock. Bytes read from the stream are appended by putInputData. resetBuffer clears the
 * counters before each new request. getReceivedData checks whether the bytes from index 0 form a
 * whole frame and copies its payload out, so the buffer must be reset before a new reply arrives.
 */
package com.FENDAVO.Hairpinbox;

import java.util.Arrays;

class BluetoothComplexForHairpinBox {
    /* 接收数据 */
    private static boolean isConnected = false;
    /**
     * Fixed 1024-byte store; bytes arriving once it is full are dropped by putInputData.
     */
    private static byte[] inputBuffer = new byte[1024];
    private static int bytesLength = 0;
    private static int writeOffset = 0;
    private static boolean isWorking = false;

    public static boolean isWorking() {
        synchronized (BluetoothComplexForHairpinBox.class) {
            return isWorking;
        }
    }

    public static void setWorking(boolean flag) {
        synchronized (BluetoothComplexForHairpinBox.class) {
            isWorking = flag;
        }
    }

    public static boolean deviceIsConnecting() {
        synchronized (BluetoothComplexForHairpinBox.class) {
            return isConnected;
        }
    }

    public static void setDeviceConnected(boolean connected) {
        synchronized (BluetoothComplexForHairpinBox.class) {
            isConnected = connected;
        }
    }

    public static void resetBuffer() {
        synchronized (BluetoothComplexForHairpinBox.class) {
            bytesLength = 0;
            writeOffset = 0;
            // Only the first ten bytes are zeroed, which covers the header bytes at indices 0 to 3
            // that getReceivedData inspects.
            Arrays.fill(inputBuffer, 0, 10, (byte) 0);
        }
    }

    /**
     * Returns the payload length of a complete frame, or 0 while the frame is incomplete; nothing
     * is consumed, so repeated calls return the same frame until resetBuffer.
     */
    public static int getReceivedData(byte[] data) {
        synchronized (BluetoothComplexForHairpinBox.class) {
            int offset = 0;
            int dataLen = 0;
            if (offset < bytesLength) {
                if (inputBuffer[0] == 0x06 && inputBuffer[1] == (byte) 0xF2) {
                    // Prefixed form: 06 F2, a two-byte big-endian length, the payload and two CRC
                    // bytes, so a whole frame needs dataLen + 6 bytes. For example, 06 F2 00 02
                    // followed by four more bytes makes 8 bytes, with the payload at offset 4.
                    dataLen = (inputBuffer[2] & 0xFF) * 256
                            + (inputBuffer[3] & 0xFF);
                    if (dataLen + 6 <= bytesLength)
                        offset = 4;
                } else if (inputBuffer[0] == (byte) 0xF2) {
                    // This form matches packFrame: F2, length high, length low, payload and CRC,
                    // so dataLen + 5 bytes are needed.
                    dataLen = (inputBuffer[1] & 0xFF) * 256
                            + (inputBuffer[2] & 0xFF);
                    if (dataLen + 5 <= bytesLength)
                        offset = 3;
                }
            }
            // offset is only set once a complete frame has been received
            if (offset > 0) {
                if (data != null) {
                    // At most data.length bytes are copied, but the full payload length is still
                    // returned.
                    int copyLen = Math.min(dataLen, data.length);
                    for (int i = 0; i < copyLen; i++) {
                        data[i] = inputBuffer[offset + i];
                    }
                }
                return dataLen;
            }
            return 0;
        }
    }

    public static void putInputData(byte[] data, int length) {
        if (length == 0) {
            return;
        }
        synchronized (BluetoothComplexForHairpinBox.class) {
            // Clamps to the caller's length, the array size and the space left; with writeOffset
            // 1000 and 50 bytes offered, only 24 are stored.
            int count = Math.min(length, Math.min(data.length, inputBuffer.length - writeOffset));
            if (count <= 0) {
                return;
            }
            for (int i = 0; i < count; i++) {
                inputBuffer[i + writeOffset] = data[i];
            }

            bytesLength += count;
            writeOffset += count;
        }
    }

}
