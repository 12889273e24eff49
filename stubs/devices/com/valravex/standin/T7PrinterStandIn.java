// Stand-in for the T7 Bluetooth printer, a device that is not here. It prints the bytes it receives
// over its SPP link as text in GBK (the encoding PrintUtil sends, Chinese included; a line feed
// ends a line); printed() reads back what is on its paper so far.
package com.valravex.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class T7PrinterStandIn extends StandIn {
    private final ByteArrayOutputStream paper = new ByteArrayOutputStream();

    public T7PrinterStandIn(String name) {
        super(name);
    }

    public T7PrinterStandIn() {
        this("T7-0001");
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[256];
        int n;
        while ((n = in.read(buf, 0, buf.length)) >= 0) {
            synchronized (paper) {
                paper.write(buf, 0, n);
            }
        }
    }

    /** The text printed so far. */
    public String printed() {
        synchronized (paper) {
            return new String(paper.toByteArray(), Charset.forName("GBK"));
        }
    }
}
