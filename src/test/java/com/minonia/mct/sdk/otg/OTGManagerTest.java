package com.minonia.mct.sdk.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.os.Looper;

import com.minonia.mct.sdk.MctListener;
import com.minonia.util.LogImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import peer.PeerPhoneStub;

@RunWith(RobolectricTestRunner.class)
public class OTGManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PeerPhoneStub peer;

    @After
    public void stopPeer() {
        peer.stop();
    }

    private void cable(String... peerOptions) throws IOException {
        if (peer != null) {
            peer.stop();
        }
        peer = new PeerPhoneStub(0, peerOptions);
        app.getSharedPreferences("mct_settings", Context.MODE_PRIVATE).edit()
                .putString("otg_peer", "127.0.0.1:" + peer.getPort()).commit();
    }

    @Test
    public void iPhoneBackupErrorsDenialsAndRemoval() throws IOException {
        final List<UsbDevice> removed = new ArrayList<UsbDevice>();
        OTGManager otg = OTGManager.getInstance(app, new LogImpl(), new MctListener() {
            public void onDataReady() {}
            public void onProgress(int percentComplete) {}
            public void sourceModeStarted() {}
            public void sourceModeStopped() {}
            public void deviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice) {}
            public void deviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice) {
                removed.add(usbDevice);
            }
        });
        cable("--ios", "--error", "-105");
        assertFalse(otg.pairDevice());

        UsbDevice iphone = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x05AC, 0x12A8, 0, 0, 0, "Apple", "iPhone",
                "1.0", new UsbConfiguration[0], "s1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(iphone, true);
        assertTrue(otg.isIosDevice());
        assertFalse(otg.retrieveInventory());
        assertEquals(-105, otg.getLastError());
        assertTrue(otg.hasDetailedError());
        assertSame(iphone, otg.getConnectedDevice());

        otg.stop();
        cable("--ios", "--error", "-188", "--deny", "contacts.sync");
        assertTrue(otg.retrieveInventory());
        assertEquals(-188, otg.getLastError());
        assertTrue(OTGManager.isSourceContactsDenied());
        assertFalse(OTGManager.isSourceMessagesDenied());
        assertTrue(OTGManager.getInstance().isActive());

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, iphone));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, removed.size());
        assertFalse(otg.isActive());
    }
}
