package com.minonia.mct.sdk.content.transfer.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.utilities.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import peer.PeerPhoneStub;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MobileContentTransfer engine = Mct.getInstance().getMobileContentTransfer(app);
    private final SharedPreferences restore = app.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
    private PeerPhoneStub peer;
    private SharedPreferences.OnSharedPreferenceChangeListener restoreListener;

    @After
    public void stopPeer() {
        if (peer != null) {
            peer.stop();
        }
    }

    private void pair(String... peerOptions) throws IOException {
        peer = new PeerPhoneStub(0, peerOptions);
        assertTrue(engine.pair("a,127.0.0.1," + peer.getPort() + ",Peer,,14.3.0.0|ee76"));
    }

    private int inserts(android.net.Uri uri) {
        int n = 0;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            n += insert.getUri().equals(uri) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void pairsTakesInventoryTransfersTwoCategoriesAndRestores() throws IOException {
        final List<String> inProgress = new ArrayList<String>();
        // held in a field: the preferences keep only a weak reference to their listeners
        restoreListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if ("RESTORE_INPROGRESS".equals(key)) {
                    inProgress.add(prefs.getString(key, null));
                }
            }
        };
        restore.registerOnSharedPreferenceChangeListener(restoreListener);
        pair();
        assertTrue(engine.retrieveInventory());
        assertEquals("calllogs.sync:3:0;contacts.sync:3:0;photos.sync:3:0;sms.sync:4:0;", Utilities.getHeader("inventory"));

        engine.setSelected("contacts.sync", true, 0);
        engine.setSelected("photos.sync", true, 30);
        final long[] reported = new long[2];
        engine.setTransferListener((all, eta, category, transferred, total) -> {
            reported[0] = transferred;
            reported[1] = total;
        });
        assertTrue(engine.transfer());
        assertEquals(221 + 2 * 69, reported[0]);
        assertEquals(reported[1], reported[0]);

        AllTransferableCategories details = engine.getTransferDetails();
        assertTrue(details.isComplete());
        assertEquals(2, details.getCategories().size());
        TransferableCategory photos = details.getCategory("photos.sync");
        assertEquals(2, photos.getTransferredFiles());
        assertEquals(0, photos.getRemaining());
        assertEquals(3, details.getCategory("contacts.sync").getTransferredFiles());
        assertTrue(engine.getSpeed() > 0);
        File folder = new File(app.getExternalFilesDir(null), "TransferredContent");
        assertTrue(new File(folder, "photos.sync/beach_2d.png").isFile());
        assertFalse(new File(folder, "photos.sync/hike_400d.png").exists());
        assertEquals("done", engine.getItems().get("photos.sync").getStatus());
        assertEquals("unselected", engine.getItems().get("sms.sync").getStatus());

        assertTrue(engine.restore());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, inserts(ContactsContract.RawContacts.CONTENT_URI));
        assertEquals(0, inserts(Telephony.Sms.CONTENT_URI));
        assertEquals(3L, restore.getLong("RESTORE_contacts.sync_COUNT", 0));
        assertEquals(3L, restore.getLong("RESTORE_contacts.sync_TOTALCOUNT", 0));
        assertEquals("contacts.sync", restore.getString("RESTORE_CATEGORY_NAME_END", null));
        assertEquals("[YES, NO]", inProgress.toString());
    }

    @Test
    public void partialInventoryIsBroadcastUntilThePeerHasCounted() throws IOException {
        final List<String> partial = new ArrayList<String>();
        MCTBroadcastManager.getInstance(app);
        MCTBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                partial.add(intent.getStringExtra("partial-inventory"));
            }
        }, new IntentFilter("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS"));
        pair("--count-delay", "400", "--deny", "sms.sync");
        assertTrue(engine.retrieveInventory());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(partial.get(0).contains("contacts.sync:0:1;photos.sync:0:1;sms.sync:0:3;"));
        assertTrue(partial.contains("calllogs.sync:3:0;contacts.sync:0:1;photos.sync:0:1;sms.sync:0:3;"));
        assertEquals("calllogs.sync:3:0;contacts.sync:3:0;photos.sync:3:0;sms.sync:0:3;", Utilities.getHeader("inventory"));
        assertEquals(3, engine.getStandardItems().size());
    }

    @Test
    public void askingForTheChosenCategoriesEndsTheWaitForTheInventory() throws Exception {
        pair("--count-delay", "60000");
        TransferService service = Mct.getInstance().getTransferService(app);
        assertFalse(service.isMediaRetrieved());
        service.getItemsFromUserInventory("photos.sync:1;contacts.sync:0;", 5000, null, 100, true);

        assertTrue(service.isMediaRetrieved());
        assertTrue(engine.retrieveInventory());
        assertEquals("photos.sync:3:0;", Utilities.getHeader("inventory"));
        assertEquals("[photos.sync]", engine.getItems().keySet().toString());
    }

    @Test
    public void mediaAreCountedWithinTheTimeSpan() throws IOException {
        pair();
        assertTrue(engine.retrieveInventory());

        assertEquals(3, engine.getCategories(0, false).get(0).getCount());
        assertEquals(2, engine.getCategories(30, false).get(0).getCount());
        assertEquals(1, engine.getCategories(5, false).get(0).getCount());
        assertEquals(69, engine.getCategories(5, false).get(0).getSizeInBytes());
        List<TransferableCategory> all = engine.getCategories(5, true);
        assertEquals(4, all.size());
        assertEquals("contacts.sync", all.get(1).getName());
        assertEquals(3, all.get(1).getCount());
    }

    @Test
    public void cloudFetchNeedsTheAccessTokenAndSourceModeOffersTheContent() throws IOException {
        peer = new PeerPhoneStub(0, "--token", "t0k");
        app.getSharedPreferences("mct_settings", Context.MODE_PRIVATE).edit()
                .putString("cloud_url", "http://127.0.0.1:" + peer.getPort() + "/cloud/").commit();
        File folder = Mct.getInstance().getTransferService(app).getContentFolder();
        assertFalse(engine.fetchFromCloud("wrong", folder));
        assertTrue(engine.fetchFromCloud("t0k", folder));
        assertTrue(new File(folder, "photos.sync/hike_400d.png").isFile());

        Mct.getInstance().setSourceEnabled(false);
        assertNull(engine.startSourceMode());
        Mct.getInstance().setSourceEnabled(true);
        assertTrue(engine.pair(engine.startSourceMode()));
        assertTrue(engine.retrieveInventory());
        engine.stopSourceMode();
        assertEquals("calllogs.sync:3:0;contacts.sync:3:0;photos.sync:3:0;sms.sync:4:0;", Utilities.getHeader("inventory"));
        assertEquals(3, engine.getCategories(30, true).get(1).getCount());
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void restoreCountsResumesAndReportsErrors() throws IOException {
        File folder = new File(app.getExternalFilesDir(null), "TransferredContent");
        write(new File(folder, "sms.sync/a.txt"), "+1\t1\t1\tone\n\n+2\t2\t2\ttwo\n+3\t3\t1\tthree\n");
        restore.edit().putString("RESTORE_INPROGRESS", "YES").putLong("RESTORE_sms.sync_COUNT", 1).commit();

        assertTrue(engine.restore());
        assertEquals(2, inserts(Telephony.Sms.CONTENT_URI));
        assertEquals(3L, restore.getLong("RESTORE_sms.sync_COUNT", 0));
        assertEquals(3L, restore.getLong("RESTORE_sms.sync_TOTALCOUNT", 0));
        assertEquals("messages.sync", restore.getString("RESTORE_CATEGORY_NAME_END", null));
        assertFalse(new File(folder, "sms.sync/a.txt").exists());

        write(new File(folder, "calllogs.sync/c.txt"), "+1\t1\t10\t1\n+2\tyesterday\t5\t2\n");
        assertFalse(engine.restore());
        assertEquals(1, inserts(CallLog.Calls.CONTENT_URI));
        assertEquals(1L, restore.getLong("RESTORE_calllogs.sync_COUNT", 0));
        assertEquals("java.lang.NumberFormatException", restore.getString("RESTORE_EXCEPTION", null));
        assertEquals("NO", restore.getString("RESTORE_INPROGRESS", null));

        TransferHandler.clearRestorePrefs(app);
        assertEquals("[RESTORE_INPROGRESS]", restore.getAll().keySet().toString());
        assertNull(restore.getString("RESTORE_ERROR", null));
    }
}
