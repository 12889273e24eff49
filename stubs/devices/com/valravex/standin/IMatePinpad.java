// Stand-in for the iMate's built-in pinpad, command 0x90 of IMateStandIn, with the keys and PIN
// work of PinpadKeys. Sub-commands (replies as IMateStandIn's, status 0 done, 1 failed):
// 0 index key(16 or 24): master key; 1 master working key(16 or 24): a working key encrypted under
// the master;
// 2 algorithm master working min max timeout account(12 ASCII digits): the pinblock of the typed
// digits under the working key (status alone on Cancel or an empty entry);
// 3 min max timeout: the typed digits in ASCII (status alone on Cancel or an empty entry);
// 4 algorithm master working length(2) data: the MAC; 5 algorithm mode master working length(2)
// data: mode 1 encrypts, 2 decrypts; 6 algorithm length(2) data: the SHA-1 hash.
// Working index 0xFF means the master key itself; algorithm 2 (SM4) is not here and fails.
package com.valravex.standin;

import com.valravex.imateinterface.UtilTools;

import java.util.Arrays;
import java.util.function.Function;

public class IMatePinpad extends PinpadKeys implements Function<byte[], byte[]> {
    @Override
    public synchronized byte[] apply(byte[] req) {
        try {
            switch (req[1]) {
                case 0:
                    setMasterKey(req[2] & 0xFF, Arrays.copyOfRange(req, 3, req.length));
                    return IMateStandIn.ok(new byte[0]);
                case 1:
                    return setWorkingKey(req[2], req[3], Arrays.copyOfRange(req, 4, req.length))
                            ? IMateStandIn.ok(new byte[0]) : IMateStandIn.fail();
                case 2: {
                    byte[] key = key(req[3], req[4]);
                    if (req[2] == 2 || key == null) {
                        return IMateStandIn.fail();
                    }
                    byte[] pinblock = pinblock(key, new String(req, 8, 12));
                    return IMateStandIn.ok(pinblock == null ? new byte[0] : pinblock);
                }
                case 3: {
                    String pin = typed;
                    return IMateStandIn.ok(pin == null ? new byte[0] : pin.getBytes());
                }
                case 4: {
                    byte[] key = key(req[3], req[4]);
                    if (req[2] == 2 || key == null) {
                        return IMateStandIn.fail();
                    }
                    return IMateStandIn.ok(mac(key, data(req, 5)));
                }
                case 5: {
                    byte[] key = key(req[4], req[5]);
                    if (req[2] == 2 || key == null || (req[3] != 1 && req[3] != 2)) {
                        return IMateStandIn.fail();
                    }
                    byte[] out = crypt(req[3] == 1, key, data(req, 6));
                    return out == null ? IMateStandIn.fail() : IMateStandIn.ok(out);
                }
                case 6:
                    return IMateStandIn.ok(UtilTools.getSHA1(data(req, 3)));
                default:
                    return IMateStandIn.fail();
            }
        } catch (Exception e) {
            return IMateStandIn.fail();
        }
    }

    /** the data after its 16-bit length at req[at] */
    private static byte[] data(byte[] req, int at) {
        int len = (req[at] & 0xFF) * 256 + (req[at + 1] & 0xFF);
        return Arrays.copyOfRange(req, at + 2, at + 2 + len);
    }
}
