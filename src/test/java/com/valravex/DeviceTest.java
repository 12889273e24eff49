/*
 * Base class for the Robolectric device tests. connect() bonds a device object and blocks in
 * waitFor until the SDK or HairpinBox reports a link. forgetDevices runs after every test: it
 * stops BluetoothThread, removes all bonds and nulls three static instances by reflection. As a
 * result, the next getInstance calls build fresh objects.
 */
package com.valravex;

import android.content.Context;

import com.FENDAVO.Hairpinbox.HairpinBox;
import com.FENDAVO.Hairpinbox.HairpinBoxThread;
import com.valravex.iMateSDK.HXiMateSDK;
import com.valravex.imateinterface.BluetoothThread;
import com.valravex.standin.HairpinBoxStandIn;
import com.valravex.standin.IMateStandIn;
import com.valravex.standin.StandIn;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Shared helper of the device tests: bonds stand-ins, starts the SDK as an app does, and forgets both after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    protected Context context = RuntimeEnvironment.getApplication();

    /** Bonds an iMate stand-in and returns the SDK once it is connected to it. */
    protected HXiMateSDK connect(IMateStandIn imate) {
        imate.bond();
        // The device is already bonded when the SDK instance is obtained.
        HXiMateSDK sdk = HXiMateSDK.getInstance(context);
        waitFor(sdk::deviceIsConnecting);
        return sdk;
    }

    /** Bonds a card box stand-in and returns HairpinBox once it is connected to it. */
    protected HairpinBox connect(HairpinBoxStandIn box) {
        box.bond();
        AtomicBoolean up = new AtomicBoolean();
        HairpinBox hairpinBox = HairpinBox.getInstance();
        // The flag follows the latest state, so a later disconnect sets it back to false.
        hairpinBox.connectBT(state -> up.set(state == HairpinBoxThread.STATE_CONNECTED));
        waitFor(up::get);
        return hairpinBox;
    }

    /**
     * Polls every 10 ms and fails with "timed out waiting" after 5000 ms. An interrupt also fails
     * the test.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @After
    public void forgetDevices() throws Exception {
        // Waits up to 2 s for the thread to end before its static instance is cleared. A thread
        // still running after that is not waited for.
        if (BluetoothThread.getInstance() != null) {
            BluetoothThread.getInstance().interrupt();
            BluetoothThread.getInstance().join(2000);
        }
        StandIn.unbondAll();
        // The names must match the private static fields. A rename makes getDeclaredField throw
        // NoSuchFieldException.
        setStatic(HXiMateSDK.class, "singleton", null);
        setStatic(BluetoothThread.class, "mInstance", null);
        setStatic(com.FENDAVO.Hairpinbox.HairpinBox.class, "cardboxThread", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible allows writing the private field, and a null target means a static field.
        field.setAccessible(true);
        field.set(null, value);
    }
}
