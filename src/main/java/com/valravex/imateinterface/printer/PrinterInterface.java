/*
 * Contract that each printer backend implements, so that DoPrint can swap backends.
 */
package com.valravex.imateinterface.printer;

public interface PrinterInterface {
    public void openPrinter();
    public void closePrinter();
    public void printText(String text);
    public void printText(String title, String text, int textFontSize, int Pages);
}
