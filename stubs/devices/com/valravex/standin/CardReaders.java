// Stand-in for the iMate's card readers: the contact slot (slot 0) and the contactless field (slot 1),
// each holding a PbocCardStandIn or nothing, the magnetic stripe reader and the ID card reader.
// Commands (replies as IMateStandIn's, status 0 done, 1 failed):
// 0x01 / 0x81 0x00 0x00 is there a card in the contact slot / the contactless field (1 yes, 0 no);
// 0x02 slot: power up the card, its ATR (fails with no card); 0x03 slot APDU: the card's answer,
// response data and SW1 SW2 (fails with no card); 0x04: the tracks of the card swiped since the
// last 0x04, track 2 length, track 2, track 3 length, track 3 (ASCII), nothing if none was;
// 0x05: the text of the ID card on the reader, nine fields in UCS-2LE padded with spaces to
// 15, 1, 2, 8, 35, 18, 15, 8 and 8 characters (name, sex, nation, birth date, address, ID number,
// issuing authority, valid from, valid to), nothing if none is there;
// 0x06 mask: the first event the mask allows, as one byte (0x01 a card swiped, 0x02 a card in the
// contact slot, 0x04 a card in the contactless field), nothing if none.
package com.valravex.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;

public class CardReaders implements Function<byte[], byte[]> {
    static final int[] ID_WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8};
    public volatile PbocCardStandIn contact, contactless;
    /** the ID card on the reader: its nine text fields, in the order above; null when none */
    public volatile String[] idCard;
    private volatile String[] swiped;

    /** A magnetic card is swiped; its tracks wait for the next 0x04. */
    public void swipe(String track2, String track3) {
        swiped = new String[] {track2, track3};
    }

    @Override
    public synchronized byte[] apply(byte[] req) {
        PbocCardStandIn card = req.length > 1 && req[1] == 1 ? contactless : contact;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (req[0] & 0xFF) {
            case 0x01: return IMateStandIn.ok(new byte[] {(byte) (contact != null ? 1 : 0)});
            case 0x81: return IMateStandIn.ok(new byte[] {(byte) (contactless != null ? 1 : 0)});
            case 0x02: return card == null ? IMateStandIn.fail() : IMateStandIn.ok(card.atr());
            case 0x03:
                if (card == null) return IMateStandIn.fail();
                return IMateStandIn.ok(card.exchange(Arrays.copyOfRange(req, 2, req.length)));
            case 0x04: {
                String[] tracks = swiped;
                swiped = null;
                for (int i = 0; tracks != null && i < 2; i++) {
                    out.write(tracks[i].length());
                    out.writeBytes(tracks[i].getBytes());
                }
                return IMateStandIn.ok(out.toByteArray());
            }
            case 0x05:
                for (int i = 0; idCard != null && i < ID_WIDTHS.length; i++) {
                    out.writeBytes(String.format("%-" + ID_WIDTHS[i] + "s", idCard[i]).getBytes(StandardCharsets.UTF_16LE));
                }
                return IMateStandIn.ok(out.toByteArray());
            case 0x06: {
                int events = (swiped != null ? 1 : 0) | (contact != null ? 2 : 0) | (contactless != null ? 4 : 0);
                int first = Integer.lowestOneBit(events & req[1]);
                return IMateStandIn.ok(first == 0 ? new byte[0] : new byte[] {(byte) first});
            }
            default: return IMateStandIn.fail();
        }
    }
}
