/*
 * Holds three integer status codes, for a reader, a card box and a recycle bin, set and read
 * through plain accessors.
 */
package com.FENDAVO.Hairpinbox;

public class HairpinBoxStatus {
	private int ReaderCode;
	private int CardBoxCode;
	private int RecycleBinCode;

	public void setReaderCode(int code) {
		this.ReaderCode = code;
	}

	public void setCardBoxCode(int code) {
		this.CardBoxCode = code;
	}

	public void setRecycleBinCode(int code) {
		this.RecycleBinCode = code;
	}

	public int getReaderCode() {return ReaderCode;	}

	public int getCardBoxCode() {return CardBoxCode;}

	public int getRecycleBinCode() {return RecycleBinCode;}
}
