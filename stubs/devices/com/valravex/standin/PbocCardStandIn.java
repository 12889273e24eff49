// Stand-in for a PBOC (UnionPay) debit IC card, as the iMate's contact slot and contactless field
// (CardReaders) and the card box's reader (HairpinBoxStandIn) hold it. Readers use two entry points:
// atr() when they power it up, and exchange(apdu), which takes a command APDU and returns the
// response data followed by SW1 SW2.
//
// Its data (`data`, tag -> value) comes from what it is given: 5A card number, 5F34 PAN sequence
// number, 9F0B holder name (GBK), 9F61 holder ID, 5F24 expiry (YYMMDD), 57 track 2 ('=' or 'D' as
// the separator), 8C CDOL1 and 8D CDOL2. Its records are templates 70 of the tags RECORDS lists for
// each SFI and record number; a tag missing from `data` is left out. The commands with data
// (SELECT, GET PROCESSING OPTIONS, GENERATE AC) answer 61xx as a T=0 card does, and their data
// comes with GET RESPONSE.
//
// Its key: KEY (double-length 3DES), the same for every card unless a test sets `key`.
// - GET PROCESSING OPTIONS counts the ATC (9F36) up and answers 77 with the AIP (82) and the AFL
//   (94, one entry a record of RECORDS).
// - GENERATE AC: AC (9F26) = SecretUtils.analogMacBy3Des(key, HEX(data sent ‖ ATC)), where HEX is
//   the upper-case hex text of the bytes, so the MAC runs over that text. The first one gives an
//   ARQC (CID 9F27 = 80) unless an AAC is asked for; the second a TC (40) when a TC is asked for
//   and EXTERNAL AUTHENTICATE passed since the ARQC, an AAC (00) otherwise. Answer: 77 with 9F27,
//   9F36, 9F26, 9F10.
// - EXTERNAL AUTHENTICATE: data ARPC ‖ ARC (issuer authentication data, tag 91), where
//   ARPC = 3DES-ECB(key, ARQC XOR (ARC ‖ 00 00 00 00 00 00)); 9000 when it matches, 6300 otherwise.
// - Script command PUT DATA (CLA 04 or 84, INS DA, P1 P2 the tag): the data less its last 4 bytes
//   (the MAC, not checked) becomes the tag's value.
package com.valravex.standin;

import com.valravex.imateinterface.SecretUtils;
import com.valravex.imateinterface.UtilTools;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PbocCardStandIn {
    public static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    /** its records: SFI, record number, then the tags the record holds */
    static final int[][] RECORDS = {{1, 1, 0x57, 0x9F61}, {1, 2, 0x5A, 0x5F34, 0x5F24, 0x9F0B}, {2, 1, 0x8C, 0x8D}};

    public volatile String key = KEY;
    /** its application; a SELECT by a name this does not begin with finds nothing */
    public volatile String aid = "A000000333010101";
    public final Map<Integer, byte[]> data = new ConcurrentHashMap<>();
    private byte[] pending;
    private boolean selected, authenticated;
    private int atc;
    private byte[] arqc;

    public PbocCardStandIn(String pan, String panSequenceNo, String holderName, String holderId, String expiry, String track2) {
        data.put(0x5A, bcd(pan));
        data.put(0x5F34, bcd(panSequenceNo));
        data.put(0x9F0B, holderName.getBytes(Charset.forName("GBK")));
        data.put(0x9F61, holderId.getBytes());
        data.put(0x5F24, bcd(expiry));
        data.put(0x57, bcd(track2.replace('=', 'D')));
        data.put(0x8C, UtilTools.HexString2Bytes("9F02069F03069F1A0295055F2A029A039C019F3704"));
        data.put(0x8D, UtilTools.HexString2Bytes("8A0295059F3704"));
    }

    /** digits as BCD, padded with F to whole bytes */
    static byte[] bcd(String digits) {
        return UtilTools.HexString2Bytes(digits.length() % 2 == 0 ? digits : digits + "F");
    }

    static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream v = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (byte[] value : values) v.writeBytes(value);
        if (tag > 0xFF) out.write(tag >> 8);
        out.write(tag);
        if (v.size() > 127) out.write(0x81);
        out.write(v.size());
        out.writeBytes(v.toByteArray());
        return out.toByteArray();
    }

    static byte[] sw(byte[] body, int sw) {
        byte[] r = Arrays.copyOf(body, body.length + 2);
        r[body.length] = (byte) (sw >> 8);
        r[body.length + 1] = (byte) sw;
        return r;
    }

    /** data kept for GET RESPONSE, announced with 61xx */
    private byte[] later(byte[] body) {
        pending = body;
        return sw(new byte[0], 0x6100 | (body.length & 0xFF));
    }

    public byte[] atr() {
        return UtilTools.HexString2Bytes("3B6800000073C84013009000");
    }

    public synchronized byte[] exchange(byte[] apdu) {
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] in = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        switch (ins) {
            case 0xA4: return select(in);
            case 0xC0: return getResponse();
            case 0xB2: return readRecord(p1, p2 >> 3);
            case 0xA8: return getProcessingOptions();
            case 0xAE: return generateAc(p1 & 0xC0, in);
            case 0x82: return externalAuthenticate(in);
            case 0xDA: return putData(apdu[0], p1 << 8 | p2, in);
            case 0xE6: return install(in); // personalisation, below
            case 0xE2: return storeData(in);
            default: return sw(new byte[0], 0x6D00);
        }
    }

    // ---- reading: SELECT, GET RESPONSE, READ RECORD

    private byte[] select(byte[] name) {
        selected = aid.startsWith(UtilTools.Bytes2HexString(name));
        arqc = null;
        if (!selected) return sw(new byte[0], 0x6A82);
        byte[] df = UtilTools.HexString2Bytes(aid);
        byte[] fci = dgis.containsKey(0x9102) ? dgis.get(0x9102) : tlv(0xA5, tlv(0x50, "PBOC DEBIT".getBytes()), tlv(0x87, new byte[] {1}));
        return later(tlv(0x6F, tlv(0x84, df), fci));
    }

    private byte[] getResponse() {
        byte[] body = pending;
        pending = null;
        return body == null ? sw(new byte[0], 0x6985) : sw(body, 0x9000);
    }

    private byte[] readRecord(int record, int sfi) {
        if (dgis.containsKey(sfi << 8 | record)) return sw(dgis.get(sfi << 8 | record), 0x9000);
        for (int[] r : RECORDS) {
            if (r[0] != sfi || r[1] != record) continue;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 2; i < r.length; i++) {
                byte[] value = data.get(r[i]);
                if (value != null) body.writeBytes(tlv(r[i], value));
            }
            return sw(tlv(0x70, body.toByteArray()), 0x9000);
        }
        return sw(new byte[0], 0x6A83);
    }

    // ---- transaction: GET PROCESSING OPTIONS, GENERATE AC, EXTERNAL AUTHENTICATE, scripts

    private byte[] getProcessingOptions() {
        if (!selected) return sw(new byte[0], 0x6985);
        atc++;
        ByteArrayOutputStream afl = new ByteArrayOutputStream();
        for (int[] r : RECORDS) afl.writeBytes(new byte[] {(byte) (r[0] << 3), (byte) r[1], (byte) r[1], 0});
        return later(tlv(0x77, tlv(0x82, data.getOrDefault(0x82, new byte[] {0x7C, 0x00})), tlv(0x94, data.getOrDefault(0x94, afl.toByteArray()))));
    }

    private byte[] generateAc(int asked, byte[] in) {
        if (!selected || atc == 0) return sw(new byte[0], 0x6985);
        int cid = arqc == null ? (asked == 0 ? 0x00 : 0x80) : (asked == 0x40 && authenticated ? 0x40 : 0x00);
        byte[] atcBytes = {(byte) (atc >> 8), (byte) atc};
        byte[] ac;
        try {
            ac = UtilTools.HexString2Bytes(SecretUtils.analogMacBy3Des(key, UtilTools.Bytes2HexString(in) + UtilTools.Bytes2HexString(atcBytes)));
        } catch (Exception e) {
            return sw(new byte[0], 0x6F00);
        }
        if (arqc == null) {
            arqc = ac;
            authenticated = false;
        }
        return later(tlv(0x77, tlv(0x9F27, new byte[] {(byte) cid}), tlv(0x9F36, atcBytes), tlv(0x9F26, ac),
                tlv(0x9F10, UtilTools.HexString2Bytes("07010A03A00000"))));
    }

    private byte[] externalAuthenticate(byte[] in) {
        if (arqc == null || in.length != 10) return sw(new byte[0], 0x6985);
        byte[] x = arqc.clone();
        x[0] ^= in[8];
        x[1] ^= in[9];
        try {
            SecretUtils.setParam(key);
        } catch (Exception e) {
            return sw(new byte[0], 0x6F00);
        }
        authenticated = Arrays.equals(SecretUtils.encryptECBMode(true, x), Arrays.copyOf(in, 8));
        return sw(new byte[0], authenticated ? 0x9000 : 0x6300);
    }

    private byte[] putData(byte cla, int tag, byte[] in) {
        if ((cla & 0x04) == 0 || in.length < 4) return sw(new byte[0], 0x6985);
        data.put(tag, Arrays.copyOf(in, in.length - 4));
        return sw(new byte[0], 0x9000);
    }

    // ---- personalisation (PbocIssueCard): INSTALL, STORE DATA
    // A blank card, new PbocCardStandIn(), has no application and no data. INSTALL [for install and
    // make selectable] (80 E6 0C 00; data: LV executable load file AID, LV module AID, LV application
    // AID, ...) makes the application with that AID. Once it is selected, each STORE DATA (80 E2;
    // data: DGI (2 bytes), length, value) is kept in `dgis`, and the primitive TLVs inside its value
    // go into `data`; DGI 8010 (the PIN block) is kept as it is. READ RECORD answers the record
    // template 70 written as DGI SFI|record, SELECT the FCI data written as DGI 9102, and GET
    // PROCESSING OPTIONS the AIP (82) and AFL (94) written as DGI 9104.

    public final Map<Integer, byte[]> dgis = new ConcurrentHashMap<>();

    public PbocCardStandIn() {
        aid = "";
    }

    private byte[] install(byte[] in) {
        if (!aid.isEmpty()) return sw(new byte[0], 0x6985);
        int off = 0;
        for (int i = 0; i < 2 && off < in.length; i++) off += 1 + (in[off] & 0xFF);
        if (off >= in.length || off + 1 + (in[off] & 0xFF) > in.length) return sw(new byte[0], 0x6A80);
        aid = UtilTools.Bytes2HexString(Arrays.copyOfRange(in, off + 1, off + 1 + (in[off] & 0xFF)));
        return sw(new byte[0], 0x9000);
    }

    private byte[] storeData(byte[] in) {
        if (!selected) return sw(new byte[0], 0x6985);
        if (in.length < 3 || in.length != 3 + (in[2] & 0xFF)) return sw(new byte[0], 0x6A80);
        int dgi = (in[0] & 0xFF) << 8 | (in[1] & 0xFF);
        byte[] value = Arrays.copyOfRange(in, 3, in.length);
        dgis.put(dgi, value);
        if (dgi != 0x8010) keep(value, 0, value.length);
        return sw(new byte[0], 0x9000);
    }

    /** puts the primitive TLVs in v[from, to), inside templates too, into data */
    private void keep(byte[] v, int from, int to) {
        while (from < to) {
            int tag = v[from] & 0xFF, at = from + 1;
            if ((tag & 0x1F) == 0x1F) tag = tag << 8 | (v[at++] & 0xFF);
            int len = v[at] & 0xFF;
            at++;
            if (len == 0x81) len = v[at++] & 0xFF;
            if (((tag > 0xFF ? tag >> 8 : tag) & 0x20) != 0) keep(v, at, at + len);
            else data.put(tag, Arrays.copyOfRange(v, at, at + len));
            from = at + len;
        }
    }
}
