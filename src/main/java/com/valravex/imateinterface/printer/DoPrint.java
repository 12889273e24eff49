/*
 * Routes print requests to one of two printer backends chosen by model number, so callers keep a
 * single object while the hardware changes. Each backend reports its outcome as Handler messages
 * whose what values are the status constants declared here.
 */
package com.valravex.imateinterface.printer;

import android.content.Context;
import android.os.Handler;

public class DoPrint{
    private Context mcontext;
    private Handler mhandler;
    /**
     * The T7 backend is built here, so a printer is usable before setPrinterModel is ever called.
     */
    public DoPrint(Context context, Handler handler) {
        mcontext = context;
        mhandler = handler;
        Printerinterface = new T7Print(mcontext,mhandler);
    }
    /**
     * Java runs this null initializer before the constructor body, so it does not undo the T7
     * default.
     */
    private PrinterInterface  Printerinterface = null;
    private int printerModel = 0;
    final public static int T7_MODEL = 0;
    final public static int M36_MODEL = 1;
    final public static int OPEN_OK = 101;
    final public static int OPEN_FAIL = 102;
    final public static int CLOSE = 103;
    final public static int PRINT_OK = 201;
    final public static int PRINT_ERR = 202;
    final public static int PRINT_OUT_OF_PAPER = 203;
    final public static int PRINT_NOT_SUPPORT = 204;
    /**
     * Each call builds a fresh backend. An unknown model keeps the current backend, but
     * printerModel still records the new value.
     */
    public void setPrinterModel(int Model){

        printerModel = Model;
        switch(printerModel)
        {
            case T7_MODEL:
                Printerinterface = new T7Print(mcontext,mhandler);
                break;
            case M36_MODEL:
                Printerinterface = new M36Print(mcontext,mhandler);
                break;
            default:
                break;
        }
    }
    public void openPrinter(){
        Printerinterface.openPrinter();
    }
    public void closePrinter(){
        Printerinterface.closePrinter();
    }
    public void printText(String text){
        Printerinterface.printText(text);
    }

    public void printText(String title, String text, int textFontSize, int Pages){
        Printerinterface.printText(title,text,textFontSize,Pages);
    }

}
