package com.valravex.example;

import com.valravex.iMateSDK.HXiMateSDK;
import com.valravex.standin.IMateStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the iMate, run under Robolectric with the iMate stand-in bonded:
 * mvn -B -q test -Dtest=ImateExample
 */
@RunWith(RobolectricTestRunner.class)
public class ImateExample {
    @Test
    public void run() throws InterruptedException {
        new IMateStandIn("iMate-0001").bond();
        HXiMateSDK sdk = HXiMateSDK.getInstance(RuntimeEnvironment.getApplication());
        while (!sdk.deviceIsConnecting()) {
            Thread.sleep(50);
        }
        System.out.println("iMate version: " + sdk.deviceVersion());
        System.out.println("iMate serial number: " + sdk.deviceSerialNumber());
    }
}
