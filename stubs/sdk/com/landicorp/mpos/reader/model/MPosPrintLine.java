// Stand-in for the Landi mPOS SDK (not served by any registry): one line of a slip printed by
// LandiMPos.printSlip.
package com.landicorp.mpos.reader.model;

public abstract class MPosPrintLine {

	public enum AlignPosition {
		LEFT,
		MID
	}

	public enum Font {
		NORMAL,
		ZOME2X2,
		ZOME3X3
	}
}
