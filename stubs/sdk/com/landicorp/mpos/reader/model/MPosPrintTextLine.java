// Stand-in for the Landi mPOS SDK (not served by any registry): a text line of a printed slip.
package com.landicorp.mpos.reader.model;

public class MPosPrintTextLine extends MPosPrintLine {
	private final AlignPosition align;
	private final Font font;
	private final byte copyNo;
	private final String text;

	/** M36Print passes the copy number (1, 2, ...) as copyNo. */
	public MPosPrintTextLine(AlignPosition align, Font font, byte copyNo, String text) {
		this.align = align;
		this.font = font;
		this.copyNo = copyNo;
		this.text = text;
	}

	/** The line as the M36 prints it on its paper: copy number, alignment, font, text. */
	@Override
	public String toString() {
		return copyNo + " " + align + " " + font + " " + text;
	}
}
