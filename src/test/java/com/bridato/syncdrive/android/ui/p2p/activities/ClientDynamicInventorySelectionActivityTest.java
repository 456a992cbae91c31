package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.pairing.qr.QRCode;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import peer.PeerPhoneStub;

@RunWith(RobolectricTestRunner.class)
public class ClientDynamicInventorySelectionActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private PeerPhoneStub peer;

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
    private File sample(String... files) throws Exception {
        File folder = tmp.newFolder();
        for (String file : files) {
            String[] f = file.split("=", 2);
            File target = new File(folder, f[0]);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), f[1].getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    private ClientDynamicInventorySelectionActivity start(File folder, String... options) throws Exception {
        String[] args = new String[options.length + 2];
        args[0] = "--folder";
        args[1] = folder.getPath();
        System.arraycopy(options, 0, args, 2, options.length);
        peer = new PeerPhoneStub(0, args);
        assertTrue(Mct.getInstance().getMobileContentTransfer(app).pair("a,127.0.0.1," + peer.getPort() + ",peer,,14.3.0.0|1"));
        Intent intent = new Intent(app, ClientDynamicInventorySelectionActivity.class)
                .putExtra("SOURCE_PARAMETER_QRCODE_OS_OBJ", QRCode.Os.android)
                .putExtra("SOURCE_PARAMETER_QRCODE_IP_OBJ", "127.0.0.1");
        return Robolectric.buildActivity(ClientDynamicInventorySelectionActivity.class, intent).setup().get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static int count(ClientDynamicInventorySelectionActivity activity, String key) {
        MctSelection selection = activity.adapter.getSelection(key);
        return selection == null ? -1 : selection.getCount();
    }

    @Test
    public void s1_wifiSelectionFillsTheListAndStartsTheTransfer() throws Exception {
        File folder = sample("contacts.sync/c.vcf=BEGIN:VCARD\nFN:A\nEND:VCARD\nBEGIN:VCARD\nFN:B\nEND:VCARD\n",
                "photos.sync/new_2d.png=12345", "photos.sync/old_400d.png=67890");
        final ClientDynamicInventorySelectionActivity activity = start(folder, "--count-delay", "600000");
        await(() -> activity.adapter != null && activity.adapter.getSelection("photos.sync") != null
                && activity.adapter.getSelection("photos.sync").isScanning());
        assertEquals(0, count(activity, "contacts.sync"));

        // the peer has counted everything: the final inventory replaces the partial list
        int port = peer.getPort();
        peer.stop();
        peer = new PeerPhoneStub(port, "--folder", folder.getPath());
        await(() -> activity.inventoryLoaded.get() && ((ListView) activity.findViewById(R.id.G)).getAdapter() == activity.adapter
                && count(activity, "photos.sync") == 2);
        assertEquals(2, count(activity, "contacts.sync"));

        activity.categorySpinner.setSelection(3);
        await(() -> count(activity, "photos.sync") == 1);

        activity.findViewById(R.id.bK).performClick();
        await(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ClientInProgressActivity.class.getName());
        });
        File received = new File(app.getExternalFilesDir(null), "TransferredContent/photos.sync/new_2d.png");
        await(received::exists);
    }
}
