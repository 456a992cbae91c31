/*
 * Tests LauncherIntentService end to end through a LauncherCaller. Each test starts the service
 * with string extras and uses await to run the main looper until an outcome shows. It then checks
 * the status codes broadcast, the screens opened, content-resolver inserts, files written, the
 * RESTORE_DETAILS preferences and the bodies the DcServerStub received. hidden() builds the common
 * hidden p2p extras and starts a PeerPhoneStub and a DcServerStub for them; the ports those
 * servers report go into PAIR_STRING and UPLOAD_SERVER. tearDown runs finish() and stops whichever
 * servers the test started.
 */
package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.p2p.utilities.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import dc.DcServerStub;
import peer.PeerPhoneStub;

@RunWith(RobolectricTestRunner.class)
public class LauncherIntentServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own service, receiver and
     * recorded lists.
     */
    private final LauncherCaller caller = new LauncherCaller();
    /**
     * Seeded and read by the restore tests to check what the service leaves behind.
     */
    private final SharedPreferences restore = caller.app.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
    private PeerPhoneStub peer;
    private DcServerStub dc;

    @After
    public void tearDown() throws Exception {
        // finish() runs first, while the servers the transfer talks to are still up.
        caller.finish();
        if (peer != null) {
            peer.stop();
        }
        if (dc != null) {
            dc.stop();
        }
    }

    /** Extras of a hidden p2p start from the peer stand-in (started with the options), uploading to the DC one. */
    private String[] hidden(String mode, String... peerOptions) throws Exception {
        peer = new PeerPhoneStub(0, peerOptions);
        dc = new DcServerStub(0, new File(caller.app.getCacheDir(), "dc"));
        // Tests replace entries by index: 0 is UI_MODE, 3 is CATEGORY_SELECTION_MODE and 6 is
        // PAIR_STRING, so the order here must be kept. The PAIR_STRING carries the peer's actual
        // port, read back with getPort().
        return new String[] {"UI_MODE=hide", "TRANSFER_TYPE=p2p", "TRANSFER_MODE=" + mode, "CATEGORY_SELECTION_MODE=hide",
                "CATEGORY_SELECTION=contacts.sync,photos.sync", "SESSION_ID=s-42",
                "PAIR_STRING=a,127.0.0.1," + peer.getPort() + ",Peer,,14.3.0.0|ee76",
                "UPLOAD_SERVER=http://127.0.0.1:" + dc.getPort() + "/dc"};
    }

    private int inserts(android.net.Uri uri) {
        int n = 0;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(caller.app.getContentResolver()).getInsertStatements()) {
            // Counts only inserts whose URI equals the given one exactly; three raw-contact
            // inserts give 3.
            n += insert.getUri().equals(uri) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startWithoutExtrasOpensTheMarketPageAndStops() throws Exception {
        assertEquals(Service.START_NOT_STICKY, caller.start());
        // Just runs the looper for a second so the market intent and the status broadcast are
        // delivered.
        caller.await(1, () -> false);

        assertEquals(Arrays.asList(1), caller.codes());
        assertEquals(Intent.ACTION_VIEW, caller.screens.get(0).getAction());
        assertEquals("market://details?id=com.valsaro.tct", caller.screens.get(0).getDataString());
        assertTrue(caller.stopped());
    }

    @Test
    public void invalidParametersAreRefusedAndNoHelperRuns() throws Exception {
        caller.start("UI_MODE=float", "TRANSFER_TYPE=p2p", "TRANSFER_MODE=target", "CATEGORY_SELECTION_MODE=hide");
        caller.start("UI_MODE=hide", "TRANSFER_TYPE=both", "TRANSFER_MODE=target", "CATEGORY_SELECTION_MODE=hide");
        caller.start("UI_MODE=show", "TRANSFER_TYPE=p2p", "TRANSFER_MODE=target");
        // hidden p2p with neither a pair string nor a USB device
        caller.start("UI_MODE=hide", "TRANSFER_TYPE=p2p", "TRANSFER_MODE=target", "CATEGORY_SELECTION_MODE=hide");
        caller.await(1, () -> false);

        // The four refused starts give six statuses, two of them 1. The fourth broadcast carries
        // "Invalid Parameters " with its trailing space.
        assertEquals(Arrays.asList(18, 1, 18, 18, 1, 18), caller.codes());
        assertEquals("Invalid Parameters ", caller.statuses.get(3).getStringExtra("STATUS_MESSAGE"));
        assertTrue(caller.stopped());
        // A transfer thread object exists but was never started.
        assertEquals(Thread.State.NEW, LauncherIntentService.transferThread.getState());
        assertNull(LauncherIntentService.helper);
    }

    @Test
    public void hiddenTargetTransferPairsTransfersRestoresAndUploadsTheDcRecords() throws Exception {
        // A stale error is seeded so the run can be shown to clear it.
        restore.edit().putString("RESTORE_ERROR", "from an earlier run").commit();
        caller.start(hidden("target"));
        assertTrue(caller.await(30, () -> caller.stopped() && !dc.bodies().isEmpty()));

        assertEquals(Arrays.asList(1, 3, 12), caller.codes());
        File folder = new File(caller.app.getExternalFilesDir(null), "TransferredContent");
        // Three photo files land in TransferredContent/photos.sync.
        assertEquals(3, folder.toPath().resolve("photos.sync").toFile().list().length);
        assertEquals(3, inserts(ContactsContract.RawContacts.CONTENT_URI));
        // No SMS inserts, as the category selection names only contacts and photos.
        assertEquals(0, inserts(Telephony.Sms.CONTENT_URI));
        assertEquals("NO", restore.getString("RESTORE_INPROGRESS", "NO"));
        assertNull(restore.getString("RESTORE_ERROR", null));
        String upload = dc.bodies().get(0);
        // The upload body must contain the session id, the upload server, the final status 12 and
        // a transfer end with both flags true.
        assertTrue(upload, upload.contains("{\"DC_RECORD_TYPE\":\"SESSION_ID_EVENT\",\"SESSION_ID\":\"s-42\""));
        assertTrue(upload, upload.contains("\"DC_RECORD_TYPE\":\"UPLOAD_SERVER_EVENT\""));
        assertTrue(upload, upload.contains("{\"DC_RECORD_TYPE\":\"STATUS_UPDATE\",\"STATUS\":12"));
        assertTrue(upload, upload.contains("{\"DC_RECORD_TYPE\":\"TRANSFER_END\",\"TRANSFERRED\":true,\"RESTORED\":true"));
    }

    @Test
    public void bothModesHelperOffersThisDeviceAndTakesAllOfThePeer() throws Exception {
        caller.start(hidden("both"));
        assertTrue(caller.await(30, () -> caller.stopped() && !dc.bodies().isEmpty()));

        assertEquals(Arrays.asList(1, 4, 12), caller.codes());
        assertTrue(caller.statuses.get(1).getStringExtra("STATUS_MESSAGE").startsWith("a,127.0.0.1,"));
        assertEquals(3, inserts(ContactsContract.RawContacts.CONTENT_URI));
        // SMS is restored here (4 inserts) even though the selection lists only contacts and
        // photos.
        assertEquals(4, inserts(Telephony.Sms.CONTENT_URI));
    }

    @Test
    public void shownTransferOpensTheContentSelectionScreenOnThePairedPeer() throws Exception {
        String[] extras = hidden("target");
        // Turns the hidden start into a shown one while keeping the same peer and DC server.
        extras[0] = "UI_MODE=show";
        extras[3] = "CATEGORY_SELECTION_MODE=show";
        caller.start(extras);
        assertTrue(caller.await(30, () -> !caller.screens.isEmpty()));

        assertEquals(Arrays.asList(1, 3), caller.codes());
        Intent screen = caller.screens.get(0);
        assertEquals(ClientDynamicInventorySelectionActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("bartLauncher", false));
        // Builds and sets up the captured activity so it runs against the paired peer. The check
        // then waits until Utilities.getHeader("inventory") is set and holds three contacts.
        Robolectric.buildActivity(ClientDynamicInventorySelectionActivity.class, screen).setup();
        assertTrue(caller.await(30, () -> Utilities.getHeader("inventory") != null));
        assertTrue(Utilities.getHeader("inventory").contains("contacts.sync:3:0;"));
    }

    @Test
    public void cloudTransferFetchesIntoTheDownloadFolderWithTheToken() throws Exception {
        peer = new PeerPhoneStub(0, "--token", "t0k");
        // cloud_url points at the peer's /cloud/ path; the peer is started with the token that
        // ACCESS_TOKEN sends.
        caller.app.getSharedPreferences("mct_settings", Context.MODE_PRIVATE).edit()
                .putString("cloud_url", "http://127.0.0.1:" + peer.getPort() + "/cloud/").commit();
        File download = new File(caller.app.getCacheDir(), "cloud");
        caller.start("UI_MODE=hide", "TRANSFER_TYPE=cloud", "TRANSFER_MODE=target", "CATEGORY_SELECTION_MODE=hide",
                "ACCESS_TOKEN=t0k", "DOWNLOAD_DIR=" + download);
        assertTrue(caller.await(30, caller::stopped));

        assertEquals(Arrays.asList(1, 3, 12), caller.codes());
        // Files keep the peer's category folders under DOWNLOAD_DIR.
        assertTrue(new File(download, "contacts.sync/contacts.vcf").isFile());
        assertTrue(new File(download, "photos.sync/beach_2d.png").isFile());
    }

    @Test
    public void sourceModeOffersThisDevicesContentToThePeer() throws Exception {
        // Seeds this device's TransferredContent with one photo before the source start.
        PeerPhoneStub.content(new File(caller.app.getExternalFilesDir(null), "TransferredContent"), "photos.sync/cat.png=123");
        caller.start(hidden("source"));
        assertTrue(caller.await(30, () -> caller.statuses.size() == 3));

        assertEquals(Arrays.asList(1, 4, 4), caller.codes());
        // The third status message parses as a QRCode whose address and port serve this device's
        // inventory over HTTP.
        QRCode offered = new QRCode(caller.statuses.get(2).getStringExtra("STATUS_MESSAGE"));
        assertEquals("127.0.0.1", offered.getIp());
        URL inventory = new URL("http://127.0.0.1:" + offered.getPort() + "/inventory");
        try (Scanner answer = new Scanner(inventory.openStream())) {
            assertEquals("photos.sync:1:0;", answer.nextLine());
        }
    }

    @Test
    public void secondStartWhileATransferRunsIsRefused() throws Exception {
        // The long count delay keeps the first transfer running while the second start arrives.
        String[] extras = hidden("target", "--count-delay", "60000");
        caller.start(extras);
        // Only PAIR_STRING changes, to a port-1 peer named Other, so the refusal can't be from bad
        // parameters.
        extras[6] = "PAIR_STRING=a,127.0.0.1,1,Other,,14.3.0.0|x";
        caller.start(extras);
        // the running transfer pairs with its own peer: its inventory comes (status 11), no failure
        assertTrue(caller.await(10, () -> caller.codes().size() > 3));

        // The second start is refused at once with 18 between the first run's 1 and 3, and the
        // first run goes on to 11.
        assertEquals(Arrays.asList(1, 18, 3, 11), caller.codes().subList(0, 4));
        assertEquals("Transfer In Progress", caller.statuses.get(1).getStringExtra("STATUS_MESSAGE"));
        assertFalse(caller.stopped());
    }

    @Test
    public void resetAbandonsTheRunAndIsHonouredOnce() throws Exception {
        String[] extras = hidden("target", "--count-delay", "60000");
        caller.start(extras);
        // reset once the DC listener has the upload address (the transfer thread sends it after the helper is built)
        assertTrue(caller.await(10, () -> caller.codes().contains(3) && LauncherIntentService.helper != null
                && HeadlessMCTHelperRoot.isDcUploadPending()));

        // Reset returns START_NOT_STICKY, clears both static fields and stops the service at once.
        assertEquals(Service.START_NOT_STICKY, caller.start("RESET_COMMAND=true"));
        assertNull(LauncherIntentService.transferThread);
        assertNull(LauncherIntentService.helper);
        assertTrue(caller.stopped());
        assertTrue(caller.await(10, () -> !dc.bodies().isEmpty()));
        // The abandoned run's DC records are still uploaded, led by an Abandoned record.
        assertTrue(dc.bodies().get(0).contains("{\"DC_RECORD_TYPE\":\"Abandoned\""));
        caller.service.secondaryThread.join(5000);
        assertFalse(caller.service.secondaryThread.isAlive());
        // After the reset the secondary thread has ended with neither a final 12 nor a refusal 18.
        assertFalse(caller.codes().toString(), caller.codes().contains(12) || caller.codes().contains(18));

        // A second run with the same extras is started; a reset right after its helper exists is
        // not honoured, and the helper stays.
        caller.start(extras);
        assertTrue(caller.await(10, () -> LauncherIntentService.helper != null));
        assertEquals(Service.START_NOT_STICKY, caller.start("RESET_COMMAND=true"));
        assertTrue(LauncherIntentService.helper != null);
    }

    @Test
    public void foregroundStartPostsTheNotificationOnTheAppsChannel() throws Exception {
        caller.start("STARTUP_MODE=FOREGROUND");

        // Foreground start posts notification 202 on the mct_transfer channel.
        assertEquals(202, shadowOf(caller.service).getLastForegroundNotificationId());
        assertEquals("mct_transfer", shadowOf(caller.service).getLastForegroundNotification().getChannelId());
        NotificationManager manager = (NotificationManager) caller.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Content transfer in progress", shadowOf(shadowOf(manager).getNotification(202)).getContentTitle());
    }

    @Test
    public void appExitShutsTheHelperDownAndStopsTheService() throws Exception {
        caller.start(hidden("target", "--count-delay", "60000"));
        assertTrue(caller.await(10, () -> caller.codes().contains(3) && LauncherIntentService.helper != null));

        MCTBroadcastManager.getInstance(caller.app)
                .sendBroadcast(new Intent("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"));
        assertTrue(caller.await(10, caller::stopped));
        assertNull(LauncherIntentService.helper);
    }

    @Test
    public void resumedRestoreKeepsTheStoredStateAndStopsAfterTheDcUpload() throws Exception {
        // One contacts file is placed where the transfer leaves content, so the resume has
        // something to restore.
        File contacts = new File(caller.app.getExternalFilesDir(null), "TransferredContent/contacts.sync/c.vcf");
        contacts.getParentFile().mkdirs();
        Files.copy(new File("stubs/peer/sample/contacts.sync/contacts.vcf").toPath(), contacts.toPath());
        // The stored state says a restore is in progress with 2 contacts already counted.
        restore.edit().putString("RESTORE_INPROGRESS", "YES").putLong("RESTORE_contacts.sync_COUNT", 2).commit();
        RestoreManager.restoreStatusText = "Restoring";
        caller.start(hidden("resume_restore"));
        // the main thread is held until the restore has ended, so transfer_complete comes after it
        while (caller.service.secondaryThread == null) {
            // Runs the main looper one task at a time rather than through await, until the service
            // has created its secondary thread.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        caller.service.secondaryThread.join(30000);
        assertTrue(caller.await(30, caller::stopped));

        assertFalse("stopped before the DC upload", dc.bodies().isEmpty());
        assertEquals(1, inserts(ContactsContract.RawContacts.CONTENT_URI));
        // 2 stored plus 1 contact restored gives 3, so the stored count is kept and added to.
        assertEquals(3L, restore.getLong("RESTORE_contacts.sync_COUNT", 0));
        // The status text seeded as "Restoring" is set back to the default string once the restore
        // ends.
        assertEquals(caller.app.getString(R.string.restore_status_default), RestoreManager.restoreStatusText);
    }

    @Test
    public void sendDcRecordReachesTheDcListener() throws Exception {
        // A short count delay keeps the run going long enough for both records to be sent before
        // the upload.
        caller.start(hidden("target", "--count-delay", "300"));
        assertTrue(caller.await(10, () -> caller.codes().contains(3)));
        caller.service.sendDcRecord("USER_EVENT", "ACTION", "tap");
        // With a null key the body still holds a USER_EVENT record, one whose first field is
        // OTG_TRANSFER.
        caller.service.sendDcRecord("USER_EVENT", null, "ignored");
        assertTrue(caller.await(30, () -> !dc.bodies().isEmpty()));

        String upload = dc.bodies().get(0);
        assertTrue(upload, upload.contains("{\"DC_RECORD_TYPE\":\"USER_EVENT\",\"ACTION\":\"tap\""));
        assertTrue(upload, upload.contains("{\"DC_RECORD_TYPE\":\"USER_EVENT\",\"OTG_TRANSFER\""));
    }
}
