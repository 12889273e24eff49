/*
 * Reads a contactless PBOC card in slot 1 and returns its data as one comma-separated line. It
 * first resets the card through BluetoothThread.cardReset with the caller's timeout. It then has
 * BluetoothThread.readPbocRecords fill an IcCardData. A failure at either step throws with that
 * object's error text, and no partial line is returned.
 */
package com.valravex.imateinterface.mifcard;

import android.text.TextUtils;

import com.valravex.imateinterface.ApduExchangeData;
import com.valravex.imateinterface.BluetoothThread;
import com.valravex.imateinterface.IcCardData;

/**
 * 非接触式PBOC卡：在感应区(slot 1)等待卡片，读取卡号等信息
 */
public class MifCard {
	/**
	 * 返回"卡号,卡序列号,持卡人姓名,证件号,有效期,二磁道"，卡片没有的项为空，失败时抛出异常，异常信息是原因
	 */
	public String readPbocCard(int timeout) throws Exception {
		ApduExchangeData apdu = new ApduExchangeData();
		apdu.reset();
		apdu.setSlot(1);
		if (BluetoothThread.cardReset(apdu, timeout) != 0) {
			throw new Exception(apdu.getErrorString());
		}
		IcCardData card = new IcCardData();
		if (BluetoothThread.readPbocRecords(card, 1) != 0) {
			throw new Exception(card.getErrorString());
		}
		String[] fields = { card.getCardNoString(), card.getPanSequenceNoString(), card.getHolderNameString(),
				card.getHolderIdString(), card.getExpireDateString(), card.getTrack2String() };
		// Null fields become empty strings, so the line always has six positions. For example, a
		// card without a holder name gives "pan,seq,,id,exp,track2".
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null) {
				fields[i] = "";	// 卡片没有该项
			}
		}
		return TextUtils.join(",", fields);
	}
}
