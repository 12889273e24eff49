// Stand-in for a device driven through its vendor SDK (the Landi M35 / M36, the WHTY pinpad), a
// Bluetooth device that is not here: bonded under its name, it holds each link open until the link
// closes or drops; the vendor SDK's stand-in in stubs/sdk does the device's work. links counts the
// connections made to it.
package com.valravex.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VendorDeviceStandIn extends StandIn {
    public volatile int links = 0;

    public VendorDeviceStandIn(String name) {
        super(name);
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        links++;
        while (in.read() >= 0) {
            // nothing is sent over the link
        }
    }
}
