/*
 * Drives the transfer screens in Robolectric against a local PeerPhoneStub peer, from the
 * selection screen through the in-progress screen to the stopped-summary and exit screens. Helpers
 * pair the shared engine with a stub serving "category/file=text" content, build activities and
 * pump the main looper while background work runs. A receiver registered in setUp collects every
 * status broadcast into one list, and the tests poll that list, together with the RESTORE_DETAILS
 * preferences, to decide when a stage has been reached. Some tests instead call onTransferProgress
 * directly on a bare in-progress screen and check the labels, the progress bar and the next
 * started activity.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import peer.PeerPhoneStub;

@RunWith(RobolectricTestRunner.class)
public class TransferScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    /**
     * Comes from Mct.getInstance(), so it outlives a single test; setUp resets it so that no
     * earlier pairing or transfer leaks in.
     */
    MobileContentTransfer engine;
    PeerPhoneStub peer;
    /**
     * Holds the STATUS extra of each status broadcast in the order received, or -1 when a
     * broadcast has none; tests look for 11, 12 or 13 here.
     */
    final List<Integer> statuses = new ArrayList<Integer>();
    /**
     * JUnit builds a new instance for each test method, so this gives every test its own 60 second
     * budget, shared by step() and the wait loops.
     */
    long deadline = System.currentTimeMillis() + 60000;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = Mct.getInstance().getMobileContentTransfer(app);
        engine.reset();
        // The receiver is never unregistered; it only appends, so tests read the list and never
        // clear it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("STATUS", -1));
            }
        }, new IntentFilter(MctUpdateBroadcast.ACTION));
    }

    @After
    public void tearDown() {
        // Null when a test never paired, e.g. the tests that call onTransferProgress directly.
        if (peer != null) {
            peer.stop();
        }
    }

    /** Pairs with a peer serving "category/file=text" each. */
    void pair(String... files) throws Exception {
        // Each call takes a fresh temporary folder, so content from an earlier pairing in the same
        // test does not mix in.
        File folder = PeerPhoneStub.content(tmp.newFolder(), files);
        peer = new PeerPhoneStub(0, "--folder", folder.getPath());
        // The pairing string carries the port the stub reports, which points the engine at this
        // peer on the loopback address.
        assertTrue(engine.pair("a,127.0.0.1," + peer.getPort() + ",peer,,14.3.0.0|1"));
    }

    /** The screen as the selection screen opens it, while the network task transfers. */
    ClientInProgressActivity open() {
        // Builds the screen with a plain intent and no transfer behind it, so tests can feed
        // onTransferProgress by hand.
        return Robolectric.buildActivity(ClientInProgressActivity.class,
                new Intent(app, ClientInProgressActivity.class)).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits a little for the background work, then idles the main looper. */
    void step() throws InterruptedException {
        // Fails the test once the shared deadline has passed, so a stage that is never reached
        // ends the polling loops instead of hanging them.
        assertTrue("timed out", System.currentTimeMillis() < deadline);
        Thread.sleep(5);
        idle();
    }

    /**
     * Presses Transfer on the selection screen once it lists the peer's content and opens the
     * in-progress screen it starts, which listens before the network task's transfer begins.
     * Returns once that screen has shown the progress (status 11) while the peer holds a file.
     */
    ClientInProgressActivity transfer(String held, String... files) throws Exception {
        pair(files);
        // The peer keeps the named file back, which keeps the transfer running while the screen is
        // checked.
        peer.setOption("--hold", held);
        // Granted ahead so the selection screen does not stop to ask for these permissions.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS);
        ClientDynamicInventorySelectionActivity selection = Robolectric.buildActivity(
                ClientDynamicInventorySelectionActivity.class).setup().get();
        View transfer = selection.findViewById(R.id.transfer_button);
        // the screen tells once it has the whole inventory and waits for the user
        while (!ShadowLog.getLogsForTag("ClientDynamicInventorySelectionActivity").toString().contains("WAIT FOR USER")
                || !transfer.isEnabled()) {
            step();
        }
        transfer.performClick();
        Intent next;
        // one task at a time (the permission request aside): the network task waits for a task
        // after the one opening the screen
        while ((next = shadowOf(selection).getNextStartedActivity()) == null || next.getComponent() == null) {
            assertTrue("no transfer", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The started intent is built by hand, because Robolectric records startActivity without
        // creating the activity.
        ClientInProgressActivity activity = Robolectric.buildActivity(ClientInProgressActivity.class, next).setup().get();
        while (!statuses.contains(11)) {
            step();
        }
        return activity;
    }

    /**
     * True only once the restore has written "NO"; a missing key gives null and so false.
     */
    boolean restored() {
        return "NO".equals(app.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE)
                .getString("RESTORE_INPROGRESS", null));
    }

    static String text(ClientInProgressActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void transferFromThePeerShowsProgressAndEndsWithTheAppShortcuts() throws Exception {
        // The peer holds b_2d.png, so transfer() returns while that photo is still pending; the
        // shortcut category holds one entry, "maps".
        ClientInProgressActivity activity = transfer("b_2d.png", "contacts.sync/c.vcf=BEGIN:VCARD\nFN:A\nEND:VCARD\n",
                "photos.sync/a_1d.png=12345", "photos.sync/b_2d.png=67890", "application_shortcuts.sync/maps=maps\n");
        assertTrue(activity.appRecommendationShown);
        // the peer lets the last photo go: the transfer completes, then the network task restores
        peer.setOption("--hold", "");
        // Both conditions are needed: status 12 alone can arrive before the restore has written
        // "NO".
        while (!statuses.contains(12) || !restored()) {
            step();
        }

        ListView rows = (ListView) activity.findViewById(R.id.category_list);
        // Expects three rows for the four categories served.
        assertEquals(3, rows.getAdapter().getCount());
        assertTrue(text(activity, R.id.size_text).startsWith(app.getString(R.string.available_space_label)));
        assertEquals(app.getString(R.string.progress_done), text(activity, R.id.status_text));
        // After completion the bar expects a progress of 1.
        assertEquals(1, activity.progressBar.getProgress());

        // the transfer is complete, but the recommendation waits for its overlay to go
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // Moves the main looper clock on by three seconds, enough for the overlay to close and the
        // exit screen to be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientExitActivity.class.getName(), next.getComponent().getClassName());
        // The shortcut names served by the peer reach the exit screen as the app_shortcuts list
        // extra.
        assertEquals("[maps]", next.getStringArrayListExtra("app_shortcuts").toString());
        assertTrue(activity.isFinishing());
    }

    /**
     * Wraps the given categories in one AllTransferableCategories in the order given.
     */
    static AllTransferableCategories categories(TransferableCategory... categories) {
        AllTransferableCategories all = new AllTransferableCategories();
        for (TransferableCategory category : categories) {
            all.add(category);
        }
        return all;
    }

    /**
     * Builds a category of count items totalling size bytes, of which files items and bytes bytes
     * are already marked as transferred.
     */
    static TransferableCategory category(String name, int count, long size, int files, long bytes) {
        TransferableCategory category = new TransferableCategory(name, count, size);
        category.addTransferred(files, bytes);
        return category;
    }

    @Test
    public void etaIsTheEstimateScaledByWhatIsLeftTheBarScalesLargeTotalsAndIncompleteCategoriesAreListed() {
        ClientInProgressActivity activity = open();
        // Static, so the estimate set here also holds for any screen opened later in the same
        // process.
        ContentTransferBaseActivity.initial_ETA = 600000;
        long gib = 1L << 30;
        // One of four videos is done, and 768 MiB of 3 GiB, a quarter.
        TransferableCategory videos = category("videos.sync", 4, 3 * gib, 1, 3 * gib / 4);
        activity.onTransferProgress(categories(videos, category("photos.sync", 1, 10, 1, 10),
                category("contacts.sync.nonTransferrable", 2, 100, 0, 0)), 0, videos, 3 * gib / 4, 3 * gib);
        idle();
        // a quarter of 600000 ms is done
        assertEquals(app.getString(R.string.eta_label) + " 0:07:30 ", text(activity, R.id.eta_text));
        // The expected values are the byte counts divided by 1024: 3 GiB gives a max of 3145728
        // and 768 MiB a progress of 786432, both within int range.
        assertEquals(3 * 1024 * 1024, activity.progressBar.getMax());
        assertEquals(768 * 1024, activity.progressBar.getProgress());
        assertEquals("Receiving Videos…", text(activity, R.id.status_text));
        // Photos has 1 of 1 done and the nontransferable contacts are expected to be left out, so
        // only Videos is listed.
        assertEquals("[Videos]", activity.getIncompleteCategories().toString());
        TransferableCategory messages = category("sms.sync", 4, 40, 1, 10);
        // A new progress call replaces the category list: two categories now give two rows, and
        // the status line names the current category.
        activity.onTransferProgress(categories(videos, messages), 0, messages, 10, 40);
        idle();
        assertEquals("Receiving Messages…", text(activity, R.id.status_text));
        assertEquals(2, ((ListView) activity.findViewById(R.id.category_list)).getAdapter().getCount());
    }

    @Test
    public void theRecommendationAnswerIsStoredAndTheScreenLeavesOnceAtCompletion() {
        ClientInProgressActivity activity = open();
        SharedPreferences prefs = app.getSharedPreferences("mct_preferences", Context.MODE_PRIVATE);
        GridView apps = (GridView) activity.findViewById(R.id.app_grid);
        // Views for positions 0 and 1 are built straight from the adapter, so clicks can be fired
        // without a layout pass.
        View[] items = {apps.getAdapter().getView(0, null, apps), apps.getAdapter().getView(1, null, apps)};
        // Clicking 0, 1 and 0 again: the stored bundle and name belong to position 0, the last one
        // clicked.
        for (int position : new int[] {0, 1, 0}) {
            apps.performItemClick(items[position], position, position);
        }
        assertEquals("com.example.weather", prefs.getString("download_app_bundle", null));
        assertEquals("Weather", prefs.getString("download_app_name", null));
        View toggle = activity.findViewById(R.id.recommendation_toggle);
        // The first press expands the bottom sheet; the second press is expected to store
        // recommend_status 1 while recommendation_completed stays false.
        toggle.performClick();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.bottomSheet.getState());
        toggle.performClick();
        assertEquals(1, prefs.getInt("recommend_status", 0));
        assertFalse(prefs.getBoolean("recommendation_completed", true));
        // Answering the recommendation alone does not leave the screen.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        TransferableCategory photos = category("photos.sync", 1, 10, 1, 10);
        AllTransferableCategories all = categories(photos);
        all.setComplete(true);
        activity.onTransferProgress(all, 0, photos, 10, 10);
        // The completed progress is reported twice, yet exactly one exit screen is started, as the
        // two started() calls check.
        activity.onTransferProgress(all, 0, photos, 10, 10);
        idle();
        assertEquals(ClientExitActivity.class.getName(), started(activity));
        assertNull(started(activity));
    }

    @Test
    public void aTransferEndingIncompleteStopsAsAnError() {
        ClientInProgressActivity activity = open();
        AllTransferableCategories all = categories(category("photos.sync", 2, 2, 1, 1));
        all.setComplete(false);
        // No current category is passed, and 1 of 2 items arrived while the inventory is marked
        // incomplete; this ends in the error summary.
        activity.onTransferProgress(all, 0, null, 1, 2);
        idle();
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientTransferStoppedSummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(Constants.Event.TRANSFER_ABORTED_ERROR, summary.getIntExtra("stop_summary_type", 0));
    }

    /** n messages: "address, date, type, body" a line. */
    static String messages(int n) {
        // Each line is address, date, type and body separated by tabs, so n messages give n lines
        // in one sms.sync file.
        StringBuilder sb = new StringBuilder("sms.sync/m.txt=");
        for (int i = 0; i < n; i++) {
            sb.append("555\t1700000000000\t1\thello ").append(i).append('\n');
        }
        return sb.toString();
    }

    ClientTransferStoppedSummaryActivity summary(Intent intent) {
        return Robolectric.buildActivity(ClientTransferStoppedSummaryActivity.class, intent).setup().get();
    }

    /**
     * Stop type 0 is the case neither the user nor an error stopped, which holds Next until the
     * messages have been restored.
     */
    ClientTransferStoppedSummaryActivity summary(int stopType) {
        return summary(new Intent(app, ClientTransferStoppedSummaryActivity.class).putExtra("stop_summary_type", stopType));
    }

    /**
     * Consumes the next started intent; null when none is left, which lets a second call show that
     * nothing else was started.
     */
    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static View row(Activity activity, String category) {
        // Summary rows are looked up by their category tag.
        return activity.findViewById(R.id.summary_categories).findViewWithTag(category);
    }

    @Test
    public void afterACancelNextLeavesForTheExitScreenOnceTheRestoreWroteTheMessages() throws Exception {
        // the screen showed the call logs' and the messages' files (one status 11 each); Cancel is
        // pressed while the peer holds the video
        ClientInProgressActivity progress = transfer("v_1d.mp4", messages(4),
                "calllogs.sync/c.txt=555\t1700000000000\t60\t1\n", "videos.sync/v_1d.mp4=1");
        // Waits for a second status 11, one for each of the two files, before cancelling.
        while (Collections.frequency(statuses, 11) < 2) {
            step();
        }
        // Back alone does not leave the in-progress screen; only the Cancel button does.
        progress.onBackPressed();
        assertFalse(progress.isFinishing());
        progress.findViewById(R.id.cancel_button).performClick();
        idle();
        // Cancelling is expected to broadcast status 13 last and to set download_app_stop.
        assertEquals(13, (int) statuses.get(statuses.size() - 1));
        assertTrue(progress.isFinishing());
        assertTrue(app.getSharedPreferences("mct_preferences", Context.MODE_PRIVATE).getBoolean("download_app_stop", false));
        Intent stopped = shadowOf(progress).getNextStartedActivity();
        assertEquals(Constants.Event.TRANSFER_ABORTED_USER, stopped.getIntExtra("stop_summary_type", 0));
        ClientTransferStoppedSummaryActivity summary = summary(stopped);
        // The summary counts the sms.sync content under the messages.sync row.
        assertEquals("Messages: 4 of 4", ((TextView) row(summary, "messages.sync")).getText().toString());
        Button next = (Button) summary.findViewById(R.id.next_button);
        assertTrue(next.isEnabled());

        // Stop type 0 with the restore not yet done keeps Next disabled.
        ClientTransferStoppedSummaryActivity held = summary(0);
        assertFalse(held.findViewById(R.id.next_button).isEnabled());

        // the peer lets the video go: the stopped transfer ends and the network task restores what
        // arrived; the main thread runs nothing until the restore ends, and the messages' end still
        // lets the held summary's Next leave
        peer.setOption("--hold", "");
        SharedPreferences restore = app.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        // First waits for the restore to start ("YES"), so the next loop cannot pass on a "NO"
        // left over from before.
        while (!"YES".equals(restore.getString("RESTORE_INPROGRESS", null))) {
            step();
        }
        // Sleeps without idling: the main thread runs no task until the restore ends, as the
        // comment above requires.
        while (!restored()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        idle();
        assertTrue(held.findViewById(R.id.next_button).isEnabled());
        assertEquals("Restoring Messages: 4 of 4", ((TextView) summary.findViewById(R.id.restore_status_text)).getText()
                .toString());
        // Next on the user-stopped summary leaves for the exit screen, whose setup sends
        // ACTION_APPLICATION_EXIT as the last broadcast.
        next.performClick();
        Intent exit = shadowOf(summary).getNextStartedActivity();
        assertEquals(ClientExitActivity.class.getName(), exit.getComponent().getClassName());
        Robolectric.buildActivity(ClientExitActivity.class, exit).setup();
        assertEquals("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void nextIsHeldByLaggingMessagesUnlessStoppedByTheUserOrAnErrorAndTheMessagesEndEnablesIt() throws Exception {
        // 3000 messages and 2 call logs; the engine is driven directly here, with no selection
        // screen.
        pair(messages(3000), "calllogs.sync/c.txt=555\t1700000000000\t60\t1\n556\t1700000000000\t60\t1\n");
        assertTrue(engine.retrieveInventory());
        engine.setSelected("sms.sync", true, 0);
        engine.setSelected("calllogs.sync", true, 0);
        assertTrue(engine.transfer());
        SharedPreferences restore = app.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        // Pretends 1800 of the 3000 messages are restored, so 1200 remain.
        restore.edit().putLong("RESTORE_sms.sync_COUNT", 1800).commit();

        ClientTransferStoppedSummaryActivity held = summary(0);
        Button next = (Button) held.findViewById(R.id.next_button);
        assertFalse(next.isEnabled());
        // The end of call logs alone does not free Next; the row instead reflects the written
        // count, 1 of 2.
        restore.edit().putLong("RESTORE_calllogs.sync_COUNT", 1).putString("RESTORE_CATEGORY_NAME_END", "calllogs.sync")
                .commit();
        assertEquals("Call logs: 1 of 2", ((TextView) row(held, "calllogs.sync")).getText().toString());
        assertFalse(next.isEnabled());
        // Only the messages' end enables Next on the held summary.
        restore.edit().putString("RESTORE_CATEGORY_NAME_END", "messages.sync").commit();
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(ClientExitActivity.class.getName(), started(held));

        // stopped by the user: Next asks first, with the minutes left at 600 messages a minute
        ClientTransferStoppedSummaryActivity asking = summary(Constants.Event.TRANSFER_ABORTED_USER);
        asking.findViewById(R.id.next_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 1200 left at 600 a minute gives 2 minutes.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(" 2 "));
        // The positive answer keeps the user on the summary.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(started(asking));
        // With 2900 restored, 100 remain; the expected 1 shows a part minute is counted as a whole
        // one.
        restore.edit().putLong("RESTORE_sms.sync_COUNT", 2900).putString("RESTORE_INPROGRESS", "YES").commit();
        asking.findViewById(R.id.next_button).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(" 1 "));
        // The negative answer marks the restore as no longer in progress and leaves for the exit
        // screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("NO", restore.getString("RESTORE_INPROGRESS", null));
        assertEquals(ClientExitActivity.class.getName(), started(asking));

        // stopped by an error: Next also opens the feedback page
        summary(Constants.Event.TRANSFER_ABORTED_ERROR).findViewById(R.id.next_button).performClick();
        Intent feedback;
        while ((feedback = shadowOf(app).getNextStartedActivity()) == null) {
            step();
        }
        assertEquals(InAppFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback page is expected with feedback_type 0.
        assertEquals(0, feedback.getIntExtra("feedback_type", -1));
    }
}
