// Stand-in for the serial pinpad on the iMate's serial port (attach it with
// imate.serialPort.attach(0, pinpad)), with the keys and PIN work of PinpadKeys. It takes ESC
// commands ended by CR LF and answers 0xAA (done) or 0x55 (failed, or Cancel / an empty entry):
// ESC A 0030 resets, ESC R resets and clears its keys; ESC S 0 m 30 key(16 nibbles): an 8-byte
// working key encrypted under master key m, used for the PINs that follow; ESC N 0 n: PIN length;
// ESC I 00 account(12 digits), or ESC F 00 (account of zeros): the pinblock of the typed digits,
// sent as STX, the nibble count in two nibbles, the pinblock in nibbles, ETX. A nibble is sent as
// 0x30 | nibble. The master keys are loaded beforehand with setMasterKey.
package com.valravex.standin;

import com.valravex.imateinterface.UtilTools;

import java.util.Arrays;

public class SerialPinpad extends PinpadKeys implements SerialPorts.Device {
    private static final byte[] DONE = {(byte) 0xAA}, FAILED = {0x55};
    /** the baud and parity it was powered on with */
    public volatile int baud, parity;
    private volatile byte[] pinKey;

    @Override
    public void powerOn(byte[] params) {
        baud = (params[0] & 0xFF) * 256 + (params[1] & 0xFF);
        parity = params[2];
    }

    @Override
    public synchronized byte[] receive(byte[] data) {
        if (data.length < 4 || data[0] != 27) {
            return FAILED;
        }
        try {
            switch (data[1]) {
                case 'A':
                    return DONE;
                case 'R':
                    clear();
                    pinKey = null;
                    return DONE;
                case 'S': {
                    byte[] cipher = new byte[8];
                    UtilTools.TwoOne3x(Arrays.copyOfRange(data, 6, 22), cipher);
                    if (!setWorkingKey(data[3] & 0x0F, 0, cipher)) {
                        return FAILED;
                    }
                    pinKey = key(data[3] & 0x0F, 0);
                    return DONE;
                }
                case 'N':
                    return DONE;
                case 'I':
                case 'F': {
                    byte[] pinblock = pinKey == null ? null
                            : pinblock(pinKey, data[1] == 'I' ? new String(data, 4, 12) : "000000000000");
                    if (pinblock == null) {
                        return FAILED;
                    }
                    // STX, the count of nibbles and the nibbles, each as 0x30 | nibble, then ETX
                    byte[] packet = concat(new byte[] {(byte) (2 * pinblock.length)}, pinblock);
                    byte[] nibbles = new byte[2 * packet.length];
                    UtilTools.OneTwo3x(packet, nibbles);
                    return concat(concat(new byte[] {0x02}, nibbles), new byte[] {0x03});
                }
                default:
                    return FAILED;
            }
        } catch (Exception e) {
            return FAILED;
        }
    }
}
