// Stand-in for the card-issuing box (发卡箱) that HairpinBox drives, a Bluetooth device that is not
// here, bonded under a name with "Dual-SPP". It answers HairpinBoxThread's frames. A request is 'C',
// the command's two bytes, then its parameters; a reply is 'P' (done) or 'N' (refused), the
// command's two bytes, a two-character code ("00" after 'P', after 'N' the box's error code from
// HairpinBox.getErrorMsg's table), then the data. The status reply's (C10) data is the three
// codes: the channel ('0' no card, '1' card at the reader, '2' card pressed on the IC contacts), the
// stack ('0' empty, '1' cards in it) and the recycle bin ('0' room left, '1' full).
// Commands: ]0 LED (parameter '1' on, '0' off), A4 version, 0 init (answers the version too),
// 10 status, 22 the next card of the stack to the reader (A0 when the stack is empty), @0 the card
// to the IC contacts, 31 the card into the recycle bin (AB when it is full), 30 the card pushed
// out, I0 IC reset (the card's ATR; 43 when no card is on the contacts), I9 an APDU to the card
// (65 before a reset), I1 IC power off. A move with no card in the channel is refused with 02, an
// unknown command with 00.
package com.valravex.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class HairpinBoxStandIn extends FramedStandIn {
    public volatile String version = "HPBOX-FW1.06-DUAL";
    public volatile int binCapacity = 20;
    public volatile boolean led = false;
    /** the cards in the stack (the next one first), in the recycle bin, and those pushed out */
    public final Deque<PbocCardStandIn> stack = new ArrayDeque<>();
    public final List<PbocCardStandIn> bin = new ArrayList<>(), pushedOut = new ArrayList<>();
    private PbocCardStandIn card;
    private char position = '0';
    private boolean powered;

    public HairpinBoxStandIn() {
        super("Dual-SPP-BOX01");
    }

    /** Puts cards into the stack, behind those already in it. */
    public synchronized HairpinBoxStandIn load(PbocCardStandIn... cards) {
        stack.addAll(Arrays.asList(cards));
        return this;
    }

    private static byte[] reply(char result, byte[] req, String code, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(result);
        out.write(req, 1, 2);
        out.writeBytes(code.getBytes());
        out.writeBytes(data);
        return out.toByteArray();
    }

    private static byte[] refuse(byte[] req, String code) {
        return reply('N', req, code, new byte[0]);
    }

    @Override
    protected synchronized byte[] answer(byte[] req) {
        if (req.length < 3 || req[0] != 'C') {
            return null;
        }
        byte[] none = new byte[0];
        String cmd = new String(req, 1, 2, StandardCharsets.ISO_8859_1);
        if (req[1] == '0') {
            return reply('P', req, "00", version.getBytes());
        }
        switch (cmd) {
            case "]0":
                led = req.length > 3 && req[3] == '1';
                return reply('P', req, "00", none);
            case "\u00A40":
                return reply('P', req, "00", version.getBytes());
            case "10": {
                String codes = "" + position + (stack.isEmpty() ? '0' : '1') + (bin.size() >= binCapacity ? '1' : '0');
                return reply('P', req, "00", codes.getBytes());
            }
            case "22":
                if (card == null) {
                    if (stack.isEmpty()) return refuse(req, "A0");
                    card = stack.poll();
                }
                position = '1';
                powered = false;
                return reply('P', req, "00", none);
            case "@0":
                if (card == null) return refuse(req, "02");
                position = '2';
                return reply('P', req, "00", none);
            case "31":
            case "30":
                if (card == null) return refuse(req, "02");
                if (cmd.equals("31") && bin.size() >= binCapacity) return refuse(req, "AB");
                (cmd.equals("31") ? bin : pushedOut).add(card);
                card = null;
                position = '0';
                powered = false;
                return reply('P', req, "00", none);
            case "I0":
                if (position != '2') return refuse(req, "43");
                powered = true;
                return reply('P', req, "00", card.atr());
            case "I9":
                if (position != '2') return refuse(req, "43");
                if (!powered) return refuse(req, "65");
                return reply('P', req, "00", card.exchange(Arrays.copyOfRange(req, 3, req.length)));
            case "I1":
                if (position != '2') return refuse(req, "43");
                powered = false;
                return reply('P', req, "00", none);
            default:
                return refuse(req, "00");
        }
    }
}
