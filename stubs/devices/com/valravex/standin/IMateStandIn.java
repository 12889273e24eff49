// Stand-in for the iMate terminal, a Bluetooth device that is not here. It answers BluetoothThread's
// frames from what a test or a user sets on it: each reply starts with the iMate's status (0 done,
// 1 failed), then the data. Its commands: 0x10 version, 0x11 serial number, 0x12 terminal id,
// 0x13 battery, 0x14 test of the components in a 16-bit mask (the faulty ones come back),
// 0x15 beep, 0x16 / 0x17 read / write its memory (16-bit offset and length); further command
// codes are served by the parts put in `commands`: 0x69 the serial port and 0x6A the module ports
// (SerialPorts), 0x01-0x06 and 0x81 the card readers (CardReaders), 0x90 the built-in pinpad
// (IMatePinpad).
package com.valravex.standin;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class IMateStandIn extends FramedStandIn {
    public volatile String version = "IMATEIII-V2.0";
    public volatile String serialNumber = "SN20261216001";
    public volatile String termId = "T0000001";
    public volatile String battery = "85";
    /** the components that fail a test, as bits of the test mask */
    public volatile int faultyComponents = 0;
    public volatile int beeps = 0;
    /** no reply at all while true, as an iMate that does not answer */
    public volatile boolean silent = false;
    public final byte[] memory = new byte[4096];
    /** further commands, by their first byte */
    protected final Map<Integer, Function<byte[], byte[]>> commands = new ConcurrentHashMap<>();
    /** the serial port (0x69) and the module ports (0x6A) */
    public final SerialPorts serialPort = new SerialPorts(), modulePorts = new SerialPorts();
    /** the contact slot, the contactless field, the magnetic stripe and ID card readers */
    public final CardReaders cards = new CardReaders();
    /** the built-in pinpad (0x90) */
    public final IMatePinpad pinpad = new IMatePinpad();

    public IMateStandIn(String name) {
        super(name);
        commands.put(0x69, serialPort);
        commands.put(0x6A, modulePorts);
        commands.put(0x01, cards);
        commands.put(0x81, cards);
        commands.put(0x02, cards);
        commands.put(0x03, cards);
        commands.put(0x04, cards);
        commands.put(0x05, cards);
        commands.put(0x06, cards);
        commands.put(0x90, pinpad);
    }

    public IMateStandIn() {
        this("iMate-0001");
    }

    static byte[] ok(byte[] data) {
        byte[] reply = new byte[data.length + 1];
        System.arraycopy(data, 0, reply, 1, data.length);
        return reply;
    }

    static byte[] fail() {
        return new byte[] {1};
    }

    @Override
    protected byte[] answer(byte[] req) {
        if (silent) {
            return null;
        }
        int offset = req.length >= 5 ? (req[1] & 0xFF) * 256 + (req[2] & 0xFF) : 0;
        int length = req.length >= 5 ? (req[3] & 0xFF) * 256 + (req[4] & 0xFF) : 0;
        switch (req[0] & 0xFF) {
            case 0x10: return ok(version.getBytes());
            case 0x11: return ok(serialNumber.getBytes());
            case 0x12: return ok(termId.getBytes());
            case 0x13: return ok(battery.getBytes());
            case 0x14: {
                int mask = (req[1] & 0xFF) * 256 + (req[2] & 0xFF);
                int faults = mask & faultyComponents;
                return ok(new byte[] {(byte) (faults >> 8), (byte) faults});
            }
            case 0x15:
                beeps++;
                return ok(new byte[0]);
            case 0x16:
                if (offset + length > memory.length) return fail();
                synchronized (memory) {
                    return ok(Arrays.copyOfRange(memory, offset, offset + length));
                }
            case 0x17:
                if (offset + length > memory.length || req.length < 5 + length) return fail();
                synchronized (memory) {
                    System.arraycopy(req, 5, memory, offset, length);
                }
                return ok(new byte[0]);
            default:
                Function<byte[], byte[]> command = commands.get(req[0] & 0xFF);
                return command != null ? command.apply(req) : fail();
        }
    }
}
