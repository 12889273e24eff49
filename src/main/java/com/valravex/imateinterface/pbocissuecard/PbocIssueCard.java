/*
 * Personalises a blank card in slot 0 through BluetoothThread. The setters supply cardholder and
 * card parameters first. pbocIssueCard then resets the card, installs and selects the application,
 * and sends STORE DATA blocks in a fixed order, ending with DGI 8010. Every command goes through
 * command(), which throws with the step name on a link error or a non-9000 status, so the first
 * failure stops the sequence. Each success is reported to the optional Handler.
 */
package com.valravex.imateinterface.pbocissuecard;

import android.os.Handler;
import android.util.Log;

import com.FENDAVO.Hairpinbox.HairpinBox;
import com.FENDAVO.Hairpinbox.HairpinBoxStatus;
import com.valravex.imateinterface.ApduExchangeData;
import com.valravex.imateinterface.BluetoothThread;
import com.valravex.imateinterface.UtilTools;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;

/**
 * PBOC卡个人化：在SetDevice选择的读卡设备里的空白卡上安装应用，再用STORE DATA写入各DGI：
 * 记录(SFI 1记录1、2，SFI 2记录1)、SELECT应答(9102)、GPO应答(9104)和默认PIN(8010)。
 * KMC、应用密钥和发卡行RSA密钥的索引，以及IC卡RSA密钥长度，指向发卡行加密机里的密钥；
 * 加密机不在这里，这些密钥数据(DGI 8000、证书等)不写，只写卡上带的CA索引(8F)和IC卡公钥指数(9F47)。
 */
public class PbocIssueCard {
	// 发卡行的卡片参数：CDOL1、CDOL2、AIP，AFL与下面写的三条记录对应
	private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F3704";
	private static final String CDOL2 = "8A0295059F3704";
	private static final String AIP = "7C00";
	/**
	 * The two AFL entries are 08 01 02 00, covering SFI 1 records 1–2, and 10 01 01 00, covering
	 * SFI 2 record 1. These match DGIs 0101, 0102 and 0201.
	 */
	private static final String AFL = "0801020010010100";

	private Handler statusHandler;
	/**
	 * appVer goes into 9F08 as two bytes. The three key indexes are only logged here.
	 */
	private int appVer, kmcIndex, appKeyBaseIndex, issuerRsaKeyIndex;
	private String panString, expireDateString, holderNameString, holderIdString, defaultPinString;
	private int holderIdType, panSerialNo;
	private String aidString, labelString;
	/**
	 * caIndex fills 8F and icRsaE fills 9F47. The country and currency codes become 4-digit BCD,
	 * and icRsaKeyLen is only logged.
	 */
	private int caIndex, icRsaKeyLen, icRsaE, countryCode, currencyCode;
	/** STORE DATA的块序号 */
	private int storeSeq;

	/** 0:可以发卡(选择的读卡设备在线) 非0:不能发卡 */
	public int pbocIssueInit() {
		// When GetDevice() returns 2, the answer is HairpinBox.checkBoxStatus's code. Otherwise
		// the answer is 0 only when a BluetoothThread instance exists and reports connecting.
		if (BluetoothThread.GetDevice() == 2) {
			return HairpinBox.getInstance().checkBoxStatus(new HairpinBoxStatus());
		}
		BluetoothThread thread = BluetoothThread.getInstance();
		return (thread != null && thread.deviceIsConnecting()) ? 0 : 1;
	}

	public void setStatusHandler(Handler handler) { statusHandler = handler; }
	public void setAppVer(int v) { appVer = v; }
	public void setKmcIndex(int v) { kmcIndex = v; }
	public void setAppKeyBaseIndex(int v) { appKeyBaseIndex = v; }
	public void setIssuerRsaKeyIndex(int v) { issuerRsaKeyIndex = v; }
	public void setPanString(String s) { panString = s; }
	public void setExpireDateString(String s) { expireDateString = s; }
	public void setHolderNameString(String s) { holderNameString = s; }
	public void setHolderIdType(int v) { holderIdType = v; }
	public void setHolderIdString(String s) { holderIdString = s; }
	public void setDefaultPinString(String s) { defaultPinString = s; }
	public void setPanSerialNo(int v) { panSerialNo = v; }
	public void setAidString(String s) { aidString = s; }
	public void setLabelString(String s) { labelString = s; }
	public void setCaIndex(int v) { caIndex = v; }
	public void setIcRsaKeyLen(int v) { icRsaKeyLen = v; }
	public void setIcRsaE(int v) { icRsaE = v; }
	public void setCountryCode(int v) { countryCode = v; }
	public void setCurrencyCode(int v) { currencyCode = v; }

	/** 个人化读卡设备里的卡片，timeout为复位等待的秒数；某一步失败时抛出异常，异常信息是失败原因 */
	public void pbocIssueCard(int timeout) throws Exception {
		Log.i("zbh", "发卡:KMC索引" + kmcIndex + " 应用密钥索引" + appKeyBaseIndex + " 发卡行RSA索引" + issuerRsaKeyIndex + " IC卡RSA长度" + icRsaKeyLen);
		// Resetting the counter makes the first STORE DATA of each card use P2 00.
		storeSeq = 0;
		ApduExchangeData apdu = new ApduExchangeData();
		apdu.reset();
		apdu.setSlot(0);
		// The reset uses slot 0, as do all later commands sent by command().
		if (BluetoothThread.cardReset(apdu, timeout) != 0) {
			throw new Exception("卡片复位失败:" + apdu.getErrorString());
		}
		status("卡片复位成功");

		// 安装应用：INSTALL [for install and make selectable]，可执行装载文件、模块和应用的AID
		byte[] aid = UtilTools.HexString2Bytes(aidString);
		ByteArrayOutputStream install = new ByteArrayOutputStream();
		// aidString needs at least 14 hex digits or substring throws. Each AID is prefixed with
		// its length by lv().
		lv(install, UtilTools.HexString2Bytes(aidString.substring(0, 14)));
		lv(install, aid);
		lv(install, aid);
		install.write(new byte[] {0x01, 0x00, 0x02, (byte) 0xC9, 0x00, 0x00}, 0, 6);
		// command() supplies Lc from the data length, and no Le is appended.
		command("安装应用", "80E60C00", install.toByteArray());
		command("选择应用", "00A40400", aid);

		// 记录：SFI 1记录1、2，SFI 2记录1
		String track2 = panString + "D" + expireDateString.substring(0, 4) + "2200000";
		// Track 2 is the PAN, D, YYMM taken from the first four expiry characters, then a fixed
		// suffix. An odd total length gets an F from bcd(); for example, a 19-digit PAN gives 31
		// digits plus F.
		storeData("写入记录1", 0x0101, tlv(0x70, tlv(0x57, bcd(track2)), tlv(0x9F61, holderIdString.getBytes()),
				tlv(0x9F62, new byte[] {(byte) holderIdType})));
		// The sequence number is two digits, so 1 → "01" → byte 01.
		storeData("写入记录2", 0x0102, tlv(0x70, tlv(0x5A, bcd(panString)), tlv(0x5F34, bcd(String.format("%02d", panSerialNo))),
				tlv(0x5F24, bcd(expireDateString)), tlv(0x9F0B, holderNameString.getBytes(Charset.forName("GBK"))),
				tlv(0x5F28, bcd(String.format("%04d", countryCode)))));
		// 9F47 uses BigInteger.toByteArray, so 65537 becomes 01 00 01 and 3 becomes 03. appVer
		// 0x0030 becomes 00 30.
		storeData("写入记录3", 0x0201, tlv(0x70, tlv(0x8C, UtilTools.HexString2Bytes(CDOL1)), tlv(0x8D, UtilTools.HexString2Bytes(CDOL2)),
				tlv(0x8F, new byte[] {(byte) caIndex}), tlv(0x9F47, BigInteger.valueOf(icRsaE).toByteArray()),
				tlv(0x9F08, new byte[] {(byte) (appVer >> 8), (byte) appVer}), tlv(0x9F42, bcd(String.format("%04d", currencyCode)))));
		// The label uses the platform default charset.
		storeData("写入应用标签", 0x9102, tlv(0xA5, tlv(0x50, labelString.getBytes()), tlv(0x87, new byte[] {0x01})));
		// The GPO reply data is the bare 82 and 94 TLVs, with no template around them.
		storeData("写入GPO应答", 0x9104, join(tlv(0x82, UtilTools.HexString2Bytes(AIP)), tlv(0x94, UtilTools.HexString2Bytes(AFL))));
		// PIN块：2、PIN长度、PIN，F补足8字节
		String pinBlock = "2" + Integer.toHexString(defaultPinString.length()) + defaultPinString + "FFFFFFFFFFFFFF";
		// The block is "2", the PIN length in hex, the PIN, then F padding, cut to 16 hex digits.
		// For example, PIN "123456" gives 26123456FFFFFFFF.
		storeData("写入默认PIN", 0x8010, UtilTools.HexString2Bytes(pinBlock.substring(0, 16)));
		status("发卡完成");
	}

	private void status(String msg) {
		Log.i("zbh", msg);
		// Sends message what 0 with the text as obj. Without a handler, only the log receives the
		// text.
		if (statusHandler != null) {
			statusHandler.obtainMessage(0, msg).sendToTarget();
		}
	}

	/** 发送一条命令，状态字不是9000时抛出异常 */
	private void command(String step, String head, byte[] data) throws Exception {
		// The APDU is the header, then a one-byte Lc, then the data.
		byte[] apduIn = join(UtilTools.HexString2Bytes(head), new byte[] {(byte) data.length}, data);
		ApduExchangeData apdu = new ApduExchangeData();
		apdu.reset();
		apdu.setSlot(0);
		apdu.setApduInBytes(apduIn);
		apdu.setInLength(apduIn.length);
		// A link failure and a bad status word throw separately. The second case carries the two
		// status bytes in hex.
		if (BluetoothThread.cardApdu(apdu) != 0) {
			throw new Exception(step + "失败:" + apdu.getErrorString());
		}
		if (apdu.getStatus()[0] != (byte) 0x90 || apdu.getStatus()[1] != 0x00) {
			throw new Exception(step + "失败:状态字" + UtilTools.Bytes2HexString(apdu.getStatus()));
		}
		status(step + "成功");
	}

	/** STORE DATA：DGI、长度、数据；8010是最后一块 */
	private void storeData(String step, int dgi, byte[] value) throws Exception {
		// P1 is 0x80 only for DGI 8010. P2 is the block counter modulo 256. In pbocIssueCard, 8010
		// is the sixth block, so it goes out as "80E28005".
		String head = String.format("80E2%02X%02X", dgi == 0x8010 ? 0x80 : 0x00, storeSeq++ & 0xFF);
		// The data is the DGI big-endian, a one-byte length, then the value.
		command(step, head, join(new byte[] {(byte) (dgi >> 8), (byte) dgi, (byte) value.length}, value));
	}

	private static void lv(ByteArrayOutputStream out, byte[] value) {
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	private static byte[] bcd(String digits) {
		// An odd digit count gets a trailing F, so "123" → 12 3F.
		return UtilTools.HexString2Bytes(digits.length() % 2 == 0 ? digits : digits + "F");
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static byte[] tlv(int tag, byte[]... values) {
		byte[] value = join(values);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A tag above 0xFF is written as two bytes, for example 9F61 with 18 bytes → 9F 61 12. A
		// length over 127 gets the 0x81 prefix.
		if (tag > 0xFF) {
			out.write(tag >> 8);
		}
		out.write(tag);
		if (value.length > 127) {
			out.write(0x81);
		}
		out.write(value.length);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}
}
