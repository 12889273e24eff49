/*
 * Runs a PBOC debit/credit transaction on the card in the chosen slot. iHxPbocHighInitCore stores
 * the terminal tags once. Then each transaction is two calls in order. iHxPbocHighInitTrans copies
 * the terminal tags into the per-transaction map and adds date, amount, TVR and a random number;
 * it then selects the application, runs GPO, reads the AFL records and requests an ARQC.
 * iHxPbocHighDoTrans uses the host reply for issuer authentication, scripts and the second
 * cryptogram. The tags map is the shared state: card replies are added to it, and generateAc() and
 * field55() read from it.
 */
package com.valravex.imateinterface.pbochighsdk;

import android.util.Log;

import com.valravex.imateinterface.ApduExchangeData;
import com.valravex.imateinterface.BluetoothThread;
import com.valravex.imateinterface.UtilTools;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PBOC借贷记交易：选择应用、GPO、读AFL指出的记录、第一次GENERATE AC请求ARQC，得到送主机的55域；
 * 主机应答后外部认证、第二次GENERATE AC和发卡行脚本。APDU经BluetoothThread.cardApdu交换，
 * 由SetDevice决定送到iMate还是发卡箱。卡片须已复位。
 * 返回码：0 成功，1 选择应用失败，2 GPO失败，3 读记录失败，4 卡片没有CDOL1，5 第一次GENERATE AC失败，
 * 6 发卡行认证失败，7 第二次GENERATE AC失败，8 交易被拒绝(卡片给出AAC)，9 没有已得到ARQC的交易
 */
public class PbocHighApi {
	/** 55域里的tag，DF31是发卡行脚本结果 */
	private static final int[] FIELD55_TAGS = { 0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A,
			0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F41, 0x84, 0xDF31 };
	/** 从记录中取出的tag：卡号、卡序列号、二磁道、有效期、CDOL1、CDOL2 */
	private static final int[] RECORD_TAGS = { 0x5A, 0x5F34, 0x57, 0x5F24, 0x8C, 0x8D };

	/**
	 * Written only by iHxPbocHighInitCore and copied into tags at each transaction start, so
	 * terminal values carry over from one transaction to the next.
	 */
	private final Map<Integer, byte[]> terminal = new HashMap<Integer, byte[]>();	// 终端数据
	/**
	 * Cleared at each iHxPbocHighInitTrans. A two-byte tag such as 0x9F26 is a single int key.
	 */
	private final Map<Integer, byte[]> tags = new HashMap<Integer, byte[]>();		// 本次交易的终端数据和卡片数据
	/**
	 * Slot given to every APDU. It stays 0 until vHxPbocHighSetCardReaderType is called.
	 */
	private int slot = 0;

	public int iHxPbocHighInitCore(String merchantId, String terminalId, String merchantName, int countryCode, int currencyCode) {
		terminal.clear();
		terminal.put(0x9F16, merchantId.getBytes());
		terminal.put(0x9F1C, terminalId.getBytes());
		// The merchant name is encoded as GBK so Chinese characters fit. The ids use the platform
		// default charset.
		terminal.put(0x9F4E, merchantName.getBytes(Charset.forName("GBK")));
		// Codes become BCD. For example, country 156 → "0156" → bytes 01 56.
		terminal.put(0x9F1A, bcd(countryCode, 4));
		terminal.put(0x5F2A, bcd(currencyCode, 4));
		terminal.put(0x9F33, UtilTools.HexString2Bytes("E0E1C8"));	// 终端性能
		terminal.put(0x9F35, new byte[] { 0x22 });					// 终端类型
		return 0;
	}

	public void vHxPbocHighSetCardReaderType(int slot) {
		this.slot = slot;
	}

	/**
	 * dateTime为"yyyyMMddHHmmss"，amount以分为单位，atc为终端交易序号(9F41)
	 */
	public int iHxPbocHighInitTrans(String dateTime, int atc, int transType, int amount, PbocCardData cardData) {
		// Starting from an empty map drops the previous card's 9F26. If this transaction fails
		// before a new ARQC, iHxPbocHighDoTrans returns 9.
		tags.clear();
		tags.putAll(terminal);
		// Characters 2–7 of dateTime give YYMMDD for 9A, and characters 8–13 give hhmmss for 9F21.
		// A string shorter than 14 characters makes substring throw.
		tags.put(0x9A, UtilTools.HexString2Bytes(dateTime.substring(2, 8)));
		tags.put(0x9F21, UtilTools.HexString2Bytes(dateTime.substring(8, 14)));
		// Only the low 8 bits of transType are kept.
		tags.put(0x9C, new byte[] { (byte) transType });
		// The amount is 12 BCD digits. For example, 1234 → "000000001234" → 00 00 00 00 12 34. The
		// other amount, 9F03, is zero.
		tags.put(0x9F02, bcd(amount, 12));
		tags.put(0x9F03, bcd(0, 12));
		tags.put(0x9F41, bcd(atc, 8));
		// The TVR starts as five zero bytes. iHxPbocHighDoTrans later sets a bit in this same
		// array object in place.
		tags.put(0x95, new byte[5]);
		// A new 4-byte unpredictable number is made for each transaction. It is sent in the DOL
		// data and returned in field 55.
		byte[] random = new byte[4];
		new SecureRandom().nextBytes(random);
		tags.put(0x9F37, random);

		// 选择应用
		ApduExchangeData apdu = apdu("00A4040005A00000033300");
		// apdu() returns null on a link error, and ok() counts that the same as a non-9000 status.
		if (!ok(apdu)) {
			return 1;
		}
		// If the FCI has no 84, null is stored here, and field55() skips it.
		tags.put(0x84, value(apdu, 0x84));
		// GPO，取得AIP和AFL
		apdu = apdu("80A8000002830000");
		// The AFL is looked up only after a 9000 reply. A reply without 94 also counts as a GPO
		// failure.
		byte[] afl = ok(apdu) ? value(apdu, 0x94) : null;
		if (afl == null) {
			return 2;
		}
		tags.put(0x82, value(apdu, 0x82));
		// 读AFL指出的记录：每4字节为SFI、起始记录、结束记录、脱机认证记录数
		for (int i = 0; i + 3 < afl.length; i += 4) {
			// Each AFL entry reads records from start to end. For example, entry 08 01 02 00 reads
			// records 1 and 2.
			for (int record = afl[i + 1]; record <= afl[i + 2]; record++) {
				/**
				 * P2 holds the SFI bits plus 0x04. For example, 0x08 & 0xF8 | 0x04 = 0x0C, so
				 * record 2 is read with "00B2020C00".
				 */
				apdu = apdu(String.format("00B2%02X%02X00", record, (afl[i] & 0xF8) | 0x04));
				if (!ok(apdu)) {
					return 3;
				}
				/**
				 * Only the six RECORD_TAGS are kept. A later record holding the same tag
				 * overwrites the earlier value.
				 */
				for (int tag : RECORD_TAGS) {
					if (value(apdu, tag) != null) {
						tags.put(tag, value(apdu, tag));
					}
				}
			}
		}
		// Without CDOL1 there is nothing to build the GENERATE AC data from.
		if (tags.get(0x8C) == null) {
			return 4;
		}
		// 第一次GENERATE AC，请求ARQC
		if (!ok(generateAc(0x80, tags.get(0x8C))) || tags.get(0x9F26) == null) {
			// P1 0x80 asks for an ARQC. A 9000 reply that stored no 9F26 is also treated as
			// failure.
			return 5;
		}
		// cardData is written only after the ARQC. On any earlier return, its fields keep whatever
		// they held before.
		cardData.field55String = field55();
		cardData.cardNoString = digits(tags.get(0x5A));
		cardData.panSequenceNoString = digits(tags.get(0x5F34));
		cardData.track2String = digits(tags.get(0x57));
		cardData.expireDateString = digits(tags.get(0x5F24));
		Log.i("zbh", "55域:" + cardData.field55String);
		return 0;
	}

	/**
	 * script为主机应答的TLV十六进制串：91 发卡行认证数据(ARPC + ARC)，8A 授权响应码，71/72 发卡行脚本(86 脚本命令)。
	 * 外部认证通过且授权响应码为"00"时请求TC，否则请求AAC；新的55域(十六进制串)写入outField55，其长度写入length[0]
	 */
	public int iHxPbocHighDoTrans(String script, byte[] outField55, int[] length) {
		// 9F26 exists in tags only after a successful first GENERATE AC, so this rejects a call
		// made without one.
		if (tags.get(0x9F26) == null) {
			return 9;
		}
		byte[] host = UtilTools.HexString2Bytes(script);
		// Tags 91 and 8A are searched for in the whole host reply.
		byte[] auth = BluetoothThread.getTlvTagValue(host, host.length, 0x91);
		byte[] arc = BluetoothThread.getTlvTagValue(host, host.length, 0x8A);
		// When the host sent no 8A, the ARC is taken from bytes 8–9 of 91, after the 8-byte ARPC.
		// For example, a 10-byte 91 ending 30 30 gives "00".
		if (arc == null && auth != null && auth.length >= 10) {
			arc = Arrays.copyOfRange(auth, 8, 10);
		}
		boolean authenticated = false;
		if (auth != null) {
			// EXTERNAL AUTHENTICATE uses Lc equal to the length of 91. A 10-byte 91 gives the
			// header "008200000A".
			authenticated = ok(apdu(String.format("00820000%02X", auth.length) + UtilTools.Bytes2HexString(auth)));
			if (!authenticated) {
				// This sets bit 0x40 of TVR byte 5 in the array held by tags. The returned field
				// 55, and any later DOL data that includes 95, carry the bit.
				tags.get(0x95)[4] |= 0x40;	// TVR：发卡行认证失败
			}
		}
		ByteArrayOutputStream results = new ByteArrayOutputStream();
		// Template 71 scripts run before the second GENERATE AC and template 72 scripts after it.
		// Both append to the same results buffer.
		runScripts(host, 0x71, results);
		// Approval needs a passed external authentication and an ARC of "00". When the host sent
		// no 91, authenticated stays false, so the card is asked for an AAC.
		boolean approve = authenticated && arc != null && arc[0] == '0' && arc[1] == '0';
		// When not approving, 8A becomes the ASCII "05". This is the value any CDOL2 entry for 8A
		// takes.
		tags.put(0x8A, approve ? arc : "05".getBytes());
		int ret;
		// P1 0x40 requests a TC and 0x00 an AAC. A missing CDOL2 counts as a failed second
		// GENERATE AC and returns 7.
		if (tags.get(0x8D) == null || !ok(generateAc(approve ? 0x40 : 0x00, tags.get(0x8D)))) {
			ret = 7;
		} else if ((tags.get(0x9F27)[0] & 0xC0) == 0x40) {
			ret = 0;
		} else {
			ret = (auth != null && !authenticated) ? 6 : 8;
		}
		runScripts(host, 0x72, results);
		// DF31 is added only when at least one script ran. Each script adds a result byte followed
		// by its id.
		if (results.size() > 0) {
			tags.put(0xDF31, results.toByteArray());
		}
		byte[] field55 = field55().getBytes();
		// The field is copied as ASCII hex text, cut to the capacity of outField55. length[0]
		// reports how many bytes were copied.
		length[0] = Math.min(field55.length, outField55.length);
		System.arraycopy(field55, 0, outField55, 0, length[0]);
		Log.i("zbh", "交易结果:" + ret + " 55域:" + new String(field55));
		return ret;
	}

	/** 执行template(71或72)里的脚本命令，每个脚本的结果(0x20成功，0x1n第n条命令失败)和脚本标识写入results */
	private void runScripts(byte[] host, int template, ByteArrayOutputStream results) {
		// split() walks the top level of the host data, so only 71 and 72 templates at that level
		// run.
		for (Object[] script : split(host)) {
			if ((Integer) script[0] != template) {
				continue;
			}
			// The id stays four zero bytes when the script carries no 9F18.
			byte[] id = new byte[4];
			int result = 0x20;
			int sequence = 0;
			for (Object[] item : split((byte[]) script[1])) {
				if ((Integer) item[0] == 0x9F18) {
					id = (byte[]) item[1];
				} else if ((Integer) item[0] == 0x86 && result == 0x20) {
					sequence++;
					if (!ok(apdu(UtilTools.Bytes2HexString((byte[]) item[1])))) {
						// The result names the failing command. For example, the third command
						// gives 0x13, and counts above 15 stay at 0x1F.
						result = 0x10 | Math.min(sequence, 15);
					}
				}
			}
			results.write(result);
			results.write(id, 0, id.length);
		}
	}

	/** GENERATE AC：p1为0x80 ARQC，0x40 TC，0x00 AAC，数据按dol组织；卡片返回的9F27、9F36、9F26、9F10存入tags */
	private ApduExchangeData generateAc(int p1, byte[] dol) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Each DOL entry is a tag followed by a one-byte length. The tag is two bytes when the low
		// five bits of its first byte are all ones, as in 9F.
		for (int i = 0; i < dol.length;) {
			int tag = dol[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				tag = (tag << 8) | (dol[i++] & 0xFF);
			}
			// The field is zero-filled to the DOL length. A longer value keeps its leading bytes,
			// a shorter one is padded with zeros at the end, and a tag missing from tags is sent
			// as zeros. For example, entry 9F02 06 copies the 6-byte amount.
			byte[] field = new byte[dol[i++] & 0xFF];
			byte[] v = tags.get(tag);
			if (v != null) {
				System.arraycopy(v, 0, field, 0, Math.min(v.length, field.length));
			}
			data.write(field, 0, field.length);
		}
		// Lc is data.size() as two hex digits, and Le 00 follows the data.
		ApduExchangeData apdu = apdu(String.format("80AE%02X00%02X", p1, data.size()) + UtilTools.Bytes2HexString(data.toByteArray()) + "00");
		// These tags are copied only from a 9000 reply. Any tag absent from a reply keeps the
		// value stored earlier, such as by the first GENERATE AC.
		for (int tag : new int[] { 0x9F27, 0x9F36, 0x9F26, 0x9F10 }) {
			if (ok(apdu) && value(apdu, tag) != null) {
				tags.put(tag, value(apdu, tag));
			}
		}
		return apdu;
	}

	/**
	 * Returns null when BluetoothThread.cardApdu reports a nonzero code. Checking the status word
	 * is left to ok().
	 */
	private ApduExchangeData apdu(String hex) {
		ApduExchangeData apdu = new ApduExchangeData();
		apdu.reset();
		apdu.setSlot(slot);
		byte[] in = UtilTools.HexString2Bytes(hex);
		apdu.setApduInBytes(in);
		apdu.setInLength(in.length);
		return BluetoothThread.cardApdu(apdu) == 0 ? apdu : null;
	}

	private static boolean ok(ApduExchangeData apdu) {
		return apdu != null && apdu.getStatus()[0] == (byte) 0x90 && apdu.getStatus()[1] == 0x00;
	}

	private static byte[] value(ApduExchangeData apdu, int tag) {
		// Searches only the first getOutLength bytes of the reply. Callers treat null as an absent
		// tag.
		return BluetoothThread.getTlvTagValue(apdu.getApduOutBytes(), apdu.getOutLength(), tag);
	}

	/** 拆开一层TLV，每项为{tag, 值} */
	private static List<Object[]> split(byte[] d) {
		List<Object[]> list = new ArrayList<Object[]>();
		for (int i = 0; i < d.length;) {
			int tag = d[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				tag = (tag << 8) | (d[i++] & 0xFF);
			}
			// A length is one byte, or 0x81 followed by one byte. For example, "86 81 90" gives a
			// 144-byte value.
			int len = d[i++] & 0xFF;
			if (len == 0x81) {
				len = d[i++] & 0xFF;
			}
			// If len runs past the end of d, copyOfRange pads the value with zeros.
			list.add(new Object[] { tag, Arrays.copyOfRange(d, i, i + len) });
			i += len;
		}
		return list;
	}

	private String field55() {
		StringBuilder field55 = new StringBuilder();
		// Tags are emitted in FIELD55_TAGS order and absent ones are skipped. For example, an
		// 8-byte 9F26 becomes "9F2608" plus 16 hex digits, and 95 becomes "9505" plus 10.
		for (int tag : FIELD55_TAGS) {
			byte[] v = tags.get(tag);
			if (v != null) {
				field55.append(String.format(tag > 0xFF ? "%04X%02X" : "%02X%02X", tag, v.length)).append(UtilTools.Bytes2HexString(v));
			}
		}
		return field55.toString();
	}

	private static byte[] bcd(int n, int digits) {
		// Left-pads with zeros to the requested number of digits. For example, 7 with 4 digits →
		// "0007" → 00 07.
		return UtilTools.HexString2Bytes(String.format("%0" + digits + "d", n));
	}

	/** BCD数据的数字串，去掉补位的F */
	private static String digits(byte[] v) {
		if (v == null) {
			return null;
		}
		String s = UtilTools.Bytes2HexString(v);
		// Cuts at the first F, so "123456F" gives "123456". Track 2 keeps its D separator, and an
		// F at index 0 is not cut because the test is > 0.
		return s.indexOf('F') > 0 ? s.substring(0, s.indexOf('F')) : s;
	}
}
