/*
 * Checks HXiMateSDK's link to an IMateStandIn: the facts it reads, the device test and buzzer, the
 * tactics policy, reconnecting after an ACL drop, pausing, and the cases with no iMate or a silent
 * one. Each test connects a fresh IMateStandIn through DeviceTest's connect, and the tactics check
 * reads the MDMTactics shared preferences through the test context.
 */
package com.valravex.iMateSDK;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.valravex.DeviceTest;
import com.valravex.standin.IMateStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IMateLinkTest extends DeviceTest {

    @Test
    public void connectsToTheBondedIMateAndReadsItsFacts() {
        IMateStandIn imate = new IMateStandIn("iMate-7788");
        imate.version = "IMATE5.0-B12";
        imate.serialNumber = "SN-4711";
        imate.termId = "T-99";
        imate.battery = "62";
        HXiMateSDK sdk = connect(imate);
        assertEquals("IMATE5.0-B12", sdk.deviceVersion());
        assertEquals("SN-4711", sdk.deviceSerialNumber());
        assertEquals("T-99", sdk.TermID());
        assertEquals("62", sdk.getBatteryLeve());
    }

    @Test
    public void deviceTestReportsTheFaultyComponentsInTheMaskAndBuzzerBeeps() {
        IMateStandIn imate = new IMateStandIn();
        imate.faultyComponents = 0x0104;
        HXiMateSDK sdk = connect(imate);
        // Only the faults asked about are reported: 0x0104 & 0x00FF = 0x0004, and 0x0104 & 0x0003
        // = 0.
        assertEquals(0x0004, sdk.deviceTest(0x00FF));
        assertEquals(0, sdk.deviceTest(0x0003));
        sdk.buzzer();
        sdk.buzzer();
        assertEquals(2, imate.beeps);
    }

    @Test
    public void tacticsRoundTripThroughTheIMateAndTheMdmCheckGuardsTheJobs() {
        HXiMateSDK sdk = connect(new IMateStandIn());
        assertEquals(0, sdk.updateTactics(new ArrayList<>(Arrays.asList("card", "pinpad"))));
        assertEquals(Arrays.asList("card", "pinpad"), sdk.getTactics());

        // The iMate's list holds "card" and "pinpad" but only "card" is granted, so even waitEvent
        // is refused, along with the master-key download.
        context.getSharedPreferences("MDMTactics", 0).edit()
                .putStringSet("granted", new HashSet<>(Arrays.asList("card"))).commit();
        assertNull(sdk.waitEvent(0xFF, 1));
        assertEquals("策略检查不通过", sdk.getErrorString());
        assertEquals(1, sdk.Pinpad_DownloadMasterKey(0, 1, new byte[8], 8));

        sdk.DisableCheckTactics(true);
        // Disabling the check also empties what getTactics returns.
        assertTrue(sdk.getTactics().isEmpty());
    }

    @Test
    public void reconnectsAfterTheIMatesAclDropReachesTheManifestReceiver() {
        IMateStandIn imate = new IMateStandIn();
        HXiMateSDK sdk = connect(imate);
        BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(imate.address);
        // a device whose name is not known drops first: nothing to reconnect
        BluetoothDevice nameless = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:FF");
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, nameless));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // waits begin.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The first wait lets the drop take effect and the second waits for the SDK to link again,
        // so the serial number below is read over the new link.
        waitFor(() -> !imate.isLinked() || !sdk.deviceIsConnecting());
        waitFor(sdk::deviceIsConnecting);
        assertEquals("SN20261216001", sdk.deviceSerialNumber());
    }

    @Test
    public void pausedThreadSendsNothingUntilResumed() {
        HXiMateSDK sdk = connect(new IMateStandIn());
        sdk.pauseThread();
        // While paused, no request reaches the iMate and deviceVersion gives an empty string;
        // after resuming, the IMateStandIn's default version comes back.
        assertEquals("", sdk.deviceVersion());
        sdk.resumeThread();
        assertEquals("IMATEIII-V2.0", sdk.deviceVersion());
    }

    @Test
    public void withNoIMateNothingConnectsAndASilentOneTimesOut() {
        HXiMateSDK sdk = HXiMateSDK.getInstance(context);
        assertFalse(sdk.deviceIsConnecting());
        assertEquals("", sdk.deviceSerialNumber());

        IMateStandIn imate = new IMateStandIn();
        connect(imate);
        // A silent iMate never answers, so deviceTest gives -1 instead of a fault mask.
        imate.silent = true;
        assertEquals(-1, sdk.deviceTest(0x01));
    }
}
