/*
 * Runs an OTG inventory read end to end against a local HTTP peer that denies contacts.sync. The
 * test points the settings at the peer's port and registers a USB device with Robolectric's
 * UsbManager. It expects the inventory call to succeed and the denial flags to follow the peer's
 * per-category status.
 */
package com.minonia.mct.sdk.otg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import peer.PeerPhoneStub;

@RunWith(RobolectricTestRunner.class)
public class OTGManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSourcesDenialsAreReadFromTheInventoryTakenOverTheCable() throws IOException {
        // Port 0 lets the server take any free port, which getPort reads back.
        PeerPhoneStub peer = new PeerPhoneStub(0, "--deny", "contacts.sync");
        try {
            // commit writes synchronously, so the peer address is stored before OTGManager is
            // created.
            app.getSharedPreferences("mct_settings", Context.MODE_PRIVATE).edit()
                    .putString("otg_peer", "127.0.0.1:" + peer.getPort()).commit();
            UsbDevice phone = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18D1, 1, 0, 0, 0, "maker", "phone",
                    "1.0", new UsbConfiguration[0], "s1", false, false, false, false, false)
                    .build(new IUsbSerialReader.Default());
            // The true argument marks the app as holding permission for this device.
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(phone, true);
            assertTrue(OTGManager.getInstance(app, new LogImpl(), null).retrieveInventory());

            assertTrue(OTGManager.isSourceContactsDenied());
            assertFalse(OTGManager.isSourceMessagesDenied());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            peer.stop();
        }
    }
}
