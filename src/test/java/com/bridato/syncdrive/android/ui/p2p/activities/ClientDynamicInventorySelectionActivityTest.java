package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.MctSelection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import peer.PeerPhoneStub;

@RunWith(RobolectricTestRunner.class)
public class ClientDynamicInventorySelectionActivityTest {
    static final String CONTACTS = "contacts.sync/c.vcf=BEGIN:VCARD\nFN:A\nEND:VCARD\nBEGIN:VCARD\nFN:B\nEND:VCARD\n";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    PeerPhoneStub peer;

    @Before
    public void setUp() {
        // a spinner tells its selection when laid out, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS);
    }

    @After
    public void tearDown() {
        if (peer != null) {
            peer.stop();
        }
    }

    /** The peer's content: "category/file=text" each. */
    File sample(String... files) throws Exception {
        File folder = tmp.newFolder();
        for (String file : files) {
            String[] f = file.split("=", 2);
            File target = new File(folder, f[0]);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), f[1].getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    /** Starts the peer on the folder (also as the OTG cable's peer); pairs with it over Wi-Fi. */
    void peer(File folder, boolean wifi, String... options) throws Exception {
        if (peer != null) {
            peer.stop();
        }
        String[] args = new String[options.length + 2];
        args[0] = "--folder";
        args[1] = folder.getPath();
        System.arraycopy(options, 0, args, 2, options.length);
        peer = new PeerPhoneStub(0, args);
        app.getSharedPreferences("mct_settings", Context.MODE_PRIVATE).edit()
                .putString("otg_peer", "127.0.0.1:" + peer.getPort()).commit();
        assertTrue(!wifi || Mct.getInstance().getMobileContentTransfer(app)
                .pair("a,127.0.0.1," + peer.getPort() + ",peer,,14.3.0.0|1"));
    }

    ClientDynamicInventorySelectionActivity open() {
        return Robolectric.buildActivity(ClientDynamicInventorySelectionActivity.class,
                new Intent(app, ClientDynamicInventorySelectionActivity.class)).setup().get();
    }

    UsbDevice cable(int vendorId) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, 0, 0, 0, "maker", "phone",
                "1.0", new UsbConfiguration[0], "s1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static int count(ClientDynamicInventorySelectionActivity activity, String key) {
        MctSelection selection = activity.adapter == null ? null : activity.adapter.getSelection(key);
        return selection == null ? -1 : selection.getCount();
    }

    static boolean listed(ClientDynamicInventorySelectionActivity activity) {
        return activity.inventoryLoaded.get() && ((ListView) activity.findViewById(R.id.G)).getAdapter() == activity.adapter;
    }

    /** Waits for a dialog with the title, then presses its button. */
    void answer(int titleId) throws Exception {
        String title = app.getString(titleId);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    String status(ClientDynamicInventorySelectionActivity activity) throws Exception {
        return activity.mDataCollectionWrapper.getDataCollection().toJson().getJSONObject("result").optString("status");
    }

    @Test
    public void s1_wifiSelectionFillsTheListAndStartsTheTransfer() throws Exception {
        File folder = sample(CONTACTS, "photos.sync/new_2d.png=12345", "photos.sync/old_400d.png=67890");
        peer(folder, true, "--count-delay", "600000");
        final ClientDynamicInventorySelectionActivity activity = open();
        await(() -> activity.adapter != null && activity.adapter.getSelection("photos.sync") != null
                && activity.adapter.getSelection("photos.sync").isScanning());
        assertEquals(0, count(activity, "contacts.sync"));

        // the peer has counted everything: the final inventory replaces the partial list
        int port = peer.getPort();
        peer.stop();
        peer = new PeerPhoneStub(port, "--folder", folder.getPath());
        await(() -> listed(activity) && count(activity, "photos.sync") == 2);
        assertEquals(2, count(activity, "contacts.sync"));

        activity.categorySpinner.setSelection(3);
        await(() -> count(activity, "photos.sync") == 1);

        activity.findViewById(R.id.bK).performClick();
        await(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ClientInProgressActivity.class.getName());
        });
        await(new File(app.getExternalFilesDir(null), "TransferredContent/photos.sync/new_2d.png")::exists);
        assertFalse(new File(app.getExternalFilesDir(null), "TransferredContent/photos.sync/old_400d.png").exists());
    }

    @Test
    public void s2_otgSelectionWarnsOfLowBatteryPairsAndTakesTheInventory() throws Exception {
        peer(sample(CONTACTS), false);
        UsbDevice phone = cable(0x18D1);
        battery(10);
        final ClientDynamicInventorySelectionActivity activity = open();
        answer(R.string.al);
        await(() -> listed(activity) && count(activity, "contacts.sync") == 2);
        assertTrue(OTGManager.getInstance().isActive());

        // the cable is pulled after the retrieval: the OTG connection stops
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(phone);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, phone));
        await(() -> activity.mDeviceRemovedAndroid);
        assertFalse(OTGManager.getInstance().isActive());
    }
}
