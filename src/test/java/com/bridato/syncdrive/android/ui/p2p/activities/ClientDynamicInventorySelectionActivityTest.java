/*
 * Tests the selection screen that lists a peer's inventory and starts the transfer, reached over
 * Wi-Fi pairing or over a simulated OTG cable whose peer address is stored in the mct_settings
 * preferences. A PeerPhoneStub serves the content, and its options slow the counting, hold files
 * or inject errors. Most waits go through await(), which advances the main looper clock while
 * sleeping so that background retrieval can progress. Readiness is judged from the screen's own
 * log lines: open() records how many "WAIT FOR USER" lines existed, and listed() requires a newer
 * one. Failure cases are checked by the dialog title answered and by the status written to the
 * screen's data collection.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.SetDefaultMessagingAppQuestionActivity;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.utilities.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import peer.PeerPhoneStub;

@RunWith(RobolectricTestRunner.class)
public class ClientDynamicInventorySelectionActivityTest {
    /**
     * Two vCards, so a fully counted contacts category is expected to reach a count of 2.
     */
    static final String CONTACTS = "contacts.sync/c.vcf=BEGIN:VCARD\nFN:A\nEND:VCARD\nBEGIN:VCARD\nFN:B\nEND:VCARD\n";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    /** Per screen: how often the screens had logged that they wait for the user when it opened. */
    final Map<Activity, Integer> waitsAtOpen = new HashMap<Activity, Integer>();
    PeerPhoneStub peer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before every test, so the selection screen does not stop to ask; one test denies
        // WRITE_CONTACTS again.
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
        return PeerPhoneStub.content(tmp.newFolder(), files);
    }

    /** Starts the peer on the folder (also as the OTG cable's peer); pairs with it over Wi-Fi. */
    void peer(File folder, boolean wifi, String... options) throws Exception {
        // Only one stub runs at a time; a test may restart it with other options on the same
        // folder.
        if (peer != null) {
            peer.stop();
        }
        // The options follow "--folder" and its path, so the stub always serves the given folder.
        String[] args = new String[options.length + 2];
        args[0] = "--folder";
        args[1] = folder.getPath();
        System.arraycopy(options, 0, args, 2, options.length);
        peer = new PeerPhoneStub(0, args);
        // The cable path reads its peer address from this setting, so an OTG connection also
        // reaches the stub.
        app.getSharedPreferences("mct_settings", Context.MODE_PRIVATE).edit()
                .putString("otg_peer", "127.0.0.1:" + peer.getPort()).commit();
        // The short-circuit skips Wi-Fi pairing when wifi is false, so the pair call is only made,
        // and must succeed, when asked for.
        assertTrue(!wifi || Mct.getInstance().getMobileContentTransfer(app)
                .pair("a,127.0.0.1," + peer.getPort() + ",peer,,14.3.0.0|1"));
    }

    ClientDynamicInventorySelectionActivity open() {
        // Counted before the screen is built, so the lines logged while it opens count as new.
        int waits = waits();
        ClientDynamicInventorySelectionActivity activity = Robolectric.buildActivity(ClientDynamicInventorySelectionActivity.class,
                new Intent(app, ClientDynamicInventorySelectionActivity.class)).setup().get();
        waitsAtOpen.put(activity, waits);
        return activity;
    }

    static int waits() {
        return logged("WAIT FOR USER");
    }

    /** How many of the screen's log lines hold the text. */
    static int logged(String text) {
        // Counts matching log lines of the screen's tag across every screen opened in this test,
        // not per instance.
        return (int) ShadowLog.getLogsForTag("ClientDynamicInventorySelectionActivity").stream()
                .filter(item -> item.msg.contains(text)).count();
    }

    UsbDevice cable(int vendorId) {
        // Builds a device for the given vendor id and registers it with the shadow UsbManager as
        // already permitted.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, 0, 0, 0, "maker", "phone",
                "1.0", new UsbConfiguration[0], "s1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    void unplug(UsbDevice device) {
        // Removes the device and sends the detach broadcast the screen listens for.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // delivered before the test goes on, as the system does at once
        shadowOf(Looper.getMainLooper()).idle();
    }

    void battery(int level) {
        // A sticky broadcast, so a screen that registers later still reads the level; with a scale
        // of 100, a level of 10 means 10 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // A 20 second limit per wait, separate from other waits.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances main-looper time by 10 ms and then sleeps 10 ms of real time, so delayed
            // main-thread work and background threads both move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static int count(ClientDynamicInventorySelectionActivity activity, String key) {
        // Gives -1 when the adapter is not yet made or has no row for the key, so tests can tell a
        // missing row from a count of 0.
        MctSelection selection = activity.adapter == null ? null : activity.adapter.getSelection(key);
        return selection == null ? -1 : selection.getCount();
    }

    /** The screen lists the whole inventory and waits for the user (it has logged so). */
    boolean listed(ClientDynamicInventorySelectionActivity activity) {
        // Needs both a new "WAIT FOR USER" line since this screen opened and the list showing this
        // screen's adapter.
        return waits() > waitsAtOpen.get(activity) && ((ListView) activity.findViewById(R.id.selection_list)).getAdapter() == activity.adapter;
    }

    /** The user taps the row. */
    static void click(ClientDynamicInventorySelectionActivity activity, String key) {
        ListView list = activity.findViewById(R.id.selection_list);
        // The row view is built from the adapter at the selection's index and clicked directly,
        // with no layout pass.
        list.getAdapter().getView(activity.adapter.getSelections().indexOf(activity.adapter.getSelection(key)), null, list)
                .performClick();
    }

    /** Waits for a dialog with the title, then presses its button. */
    void answer(int titleId) throws Exception {
        String title = app.getString(titleId);
        // Waits for the latest alert dialog to carry the wanted title, so an earlier dialog is not
        // answered by mistake.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String status(ClientDynamicInventorySelectionActivity activity) throws Exception {
        // Reads result.status from the data collection's JSON; optString gives an empty string
        // when it is missing.
        return activity.mDataCollectionWrapper.getDataCollection().toJson().getJSONObject("result").optString("status");
    }

    @Test
    public void wifiSelectionFillsTheListAndStartsTheTransfer() throws Exception {
        // With a count delay of 600000 the peer keeps counting, so the screen first shows a
        // partial list with photos still scanning.
        peer(sample(CONTACTS, "music.sync/a.mp3=1", "photos.sync/new_2d.png=12345", "photos.sync/old_400d.png=67890"),
                true, "--count-delay", "600000");
        final ClientDynamicInventorySelectionActivity activity = open();
        await(() -> activity.adapter != null && activity.adapter.getSelection("photos.sync") != null
                && activity.adapter.getSelection("photos.sync").isScanning());
        assertEquals(0, count(activity, "contacts.sync"));

        // the peer has counted everything: the final inventory replaces the partial list
        peer.setOption("--count-delay", "0");
        await(() -> listed(activity) && count(activity, "photos.sync") == 2);
        assertEquals(2, count(activity, "contacts.sync"));

        // Spinner position 3 narrows photos from two to one; the transfer then carries new_2d.png
        // but not old_400d.png.
        activity.categorySpinner.setSelection(3);
        await(() -> count(activity, "photos.sync") == 1);

        // the user unchecks music: it stays out (music comes before photos)
        click(activity, "music.sync");
        activity.findViewById(R.id.transfer_button).performClick();
        await(() -> started(activity, ClientInProgressActivity.class));
        // The transferred files land under TransferredContent in the app's external files folder.
        await(new File(app.getExternalFilesDir(null), "TransferredContent/photos.sync/new_2d.png")::exists);
        assertFalse(new File(app.getExternalFilesDir(null), "TransferredContent/photos.sync/old_400d.png").exists());
        assertFalse(new File(app.getExternalFilesDir(null), "TransferredContent/music.sync").exists());
    }

    @Test
    public void otgSelectionWarnsOfLowBatteryPairsAndTakesTheInventory() throws Exception {
        // The peer is not paired over Wi-Fi, so the inventory can only arrive over the cable.
        peer(sample(CONTACTS), false);
        UsbDevice phone = cable(0x18D1);
        // A level of 10 makes the screen ask about the low battery before it goes on.
        battery(10);
        final ClientDynamicInventorySelectionActivity activity = open();
        answer(R.string.battery_low_title);
        await(() -> listed(activity) && count(activity, "contacts.sync") == 2);
        assertTrue(OTGManager.getInstance().isActive());

        // the cable is pulled after the retrieval: the OTG connection stops
        unplug(phone);
        // The detach broadcast sets this flag and stops the OTG connection.
        await(() -> activity.mDeviceRemovedAndroid);
        assertFalse(OTGManager.getInstance().isActive());
    }

    @Test
    public void otgAndWifiFailuresShowTheirDialogsAndAnEarlyRemovalCloses() throws Exception {
        File folder = sample(CONTACTS);
        peer(folder, false);
        UsbDevice phone = cable(0x18D1);
        battery(10);
        ClientDynamicInventorySelectionActivity activity = open();
        // pulled before pairing and retrieval: the screen closes once the warning is answered
        unplug(phone);
        answer(R.string.battery_low_title);
        final ClientDynamicInventorySelectionActivity closed = activity;
        await(closed::isFinishing);

        // The battery is raised to 100 and the cable replugged; with the peer stopped, pairing
        // fails and status 301 is written.
        battery(100);
        cable(0x18D1);
        peer.stop();
        activity = open();
        answer(R.string.pairing_failed_title);
        assertEquals("301", status(activity));

        // An error option of -1 makes the peer's content unavailable over the cable, giving status
        // 303.
        peer(folder, false, "--error", "-1");
        activity = open();
        answer(R.string.otg_content_unavailable_title);
        assertEquals("303", status(activity));

        cable(0x05AC);
        // Each pair is a peer error code and the dialog title it must produce on the second vendor
        // id, with the peer in its --ios mode.
        int[][] iosErrors = {{-105, R.string.backup_encrypted_title}, {-9, R.string.not_enough_space_title}, {-199, R.string.device_disconnected_title}, {-188, R.string.ios_locked_title}};
        for (int[] error : iosErrors) {
            // The OTG connection is stopped before each round, so every new screen connects
            // afresh.
            OTGManager.getInstance().stop();
            peer(folder, false, "--ios", "--error", String.valueOf(error[0]));
            activity = open();
            answer(error[1]);
        }
        // Only the last screen, the one that saw -188, is checked, and it carries status 301.
        assertEquals("301", status(activity));
        // -188 only warns: the inventory is still taken
        final ClientDynamicInventorySelectionActivity warned = activity;
        await(() -> listed(warned) && count(warned, "contacts.sync") == 2);

        unplug(phone);
        // Over Wi-Fi the same -1 error shows a different dialog and status 302.
        peer(folder, true, "--error", "-1");
        activity = open();
        answer(R.string.content_unavailable_title);
        assertEquals("302", status(activity));
    }

    boolean started(ClientDynamicInventorySelectionActivity activity, Class<?> screen) {
        // Peeks without consuming, so await() can poll it repeatedly.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    void partial(String inventory) throws Exception {
        // Sets the header and sends the progress broadcast with the same inventory string, then
        // idles so the screen handles it.
        Utilities.setHeader("partial-inventory", inventory);
        app.sendBroadcast(new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS").putExtra("partial-inventory", inventory));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void partialInventoriesMergeCountsDenialsAndNonTransferableRows() throws Exception {
        // Contacts cannot be written here, so its row is denied on this side.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        ClientDynamicInventorySelectionActivity activity = open();
        // Each entry is "key:count:n" separated by semicolons; the tests below check how the
        // screen reads entries whose last number is 0, 1 or 3.
        partial("contacts.sync:0:1;sms.sync:0:1;calllogs.sync:0:3;photos.sync:0:1");
        MctSelection contacts = activity.adapter.getSelection("contacts.sync");
        MctSelection callLogs = activity.adapter.getSelection("calllogs.sync");
        assertEquals(MctSelection.SelectionType.PERMISSION_DENY, contacts.getSelectionType());
        assertEquals(app.getString(R.string.selection_denied_here), contacts.getSubTitle());
        assertEquals(MctSelection.SelectionType.PERMISSION_DENY, callLogs.getSelectionType());
        assertEquals(app.getString(R.string.selection_denied_source), callLogs.getSubTitle());
        // photos.sync, with last number 1 and a count of 0, is shown as still scanning.
        assertTrue(activity.adapter.getSelection("photos.sync").isScanning());

        // sms.sync 3 and mms.sync 2 are merged into one messages.sync row of 5.
        partial("contacts.sync:5:0;sms.sync:3:0;mms.sync:2:1;calllogs.sync:0:3;photos.sync:4:1;"
                + "contacts.sync.nonTransferrable:2:0;photos.sync.nonTransferrable:1:0");
        // Contacts stays at 0 though 5 were reported, because its row is denied.
        assertEquals(0, count(activity, "contacts.sync"));
        assertEquals(5, count(activity, "messages.sync"));
        assertEquals(4, count(activity, "photos.sync"));
        // Nontransferable entries fold into the single contacts.sync.nonTransferrable row: photos'
        // one gets no row of its own.
        assertEquals(-1, count(activity, "photos.sync.nonTransferrable"));
        MctSelection left = activity.adapter.getSelection("contacts.sync.nonTransferrable");
        // The subtitle lists each nontransferable count on its own line, contacts first, then
        // photos.
        assertEquals("2 " + app.getString(R.string.contacts_non_transferable) + "\n1 " + app.getString(R.string.photos_non_transferable) + "\n", left.getSubTitle());
        assertFalse(left.isScanning());
    }

    @Test
    public void transferLimitAppliesOnWhitelistedNetworksOnlyAndSpaceMustRemain() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Connects to the whitelisted SSID "home", so the transfer limit applies.
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("whitelisted_ssids", Collections.singleton("home")).commit();
        peer(sample(CONTACTS), true);
        final ClientDynamicInventorySelectionActivity limited = open();
        await(() -> listed(limited) && count(limited, "contacts.sync") == 2);
        // 500 MiB, 524288000 bytes; exactly the limit passes and one byte more fails.
        long limit = 500L * 1024 * 1024;
        assertTrue(limited.isTransferAllowed(1000, limit));
        assertFalse(limited.isTransferAllowed(1000, limit + 1));
        // A first argument of 0 fails even for a second argument of 10.
        assertFalse(limited.isTransferAllowed(0, 10));

        // On "cafe", which is not whitelisted, the same size over the limit passes.
        shadowOf(wifi).setSSID("cafe");
        final ClientDynamicInventorySelectionActivity open = open();
        await(() -> listed(open) && count(open, "contacts.sync") == 2);
        assertTrue(open.isTransferAllowed(1000, limit + 1));
        // With its only category unchecked, nothing is selected and the transfer is refused.
        open.adapter.getSelection("contacts.sync").setChecked(false);
        assertFalse(open.isTransferAllowed(1000, 10));
    }

    @Test
    public void transferBeforeTheInventoryIsInAsksThePeerForTheChosenCategories() throws Exception {
        // The long count delay keeps the inventory from finishing, so the transfer is pressed on
        // partial counts.
        peer(sample(CONTACTS, "photos.sync/p_1d.png=123"), true, "--count-delay", "600000");
        final ClientDynamicInventorySelectionActivity activity = open();
        await(() -> count(activity, "photos.sync") == 0);
        // Only photos is chosen, so only photos arrive and no contacts.sync folder is created.
        click(activity, "photos.sync");
        activity.findViewById(R.id.transfer_button).performClick();
        await(() -> started(activity, ClientInProgressActivity.class));
        await(new File(app.getExternalFilesDir(null), "TransferredContent/photos.sync/p_1d.png")::exists);
        assertFalse(new File(app.getExternalFilesDir(null), "TransferredContent/contacts.sync").exists());
    }

    @Test
    public void transferPressedAsTheInventoryComesInStartsOnce() throws Exception {
        peer(sample(CONTACTS, "photos.sync/p_1d.png=123"), true, "--count-delay", "600000");
        final ClientDynamicInventorySelectionActivity activity = open();
        await(() -> count(activity, "photos.sync") == 0);
        click(activity, "photos.sync");
        // the screen's lock holds the retrieval thread before it lists the inventory
        synchronized (activity) {
            peer.setOption("--count-delay", "0");
            // Waits for the retrieval to reach that point before pressing Transfer.
            await(activity.inventoryLoaded::get);
            activity.findViewById(R.id.transfer_button).performClick();
            // Idling inside the block runs on this thread, which already holds the monitor, so the
            // press can log while retrieval waits.
            await(() -> logged("have full content") == 1);
        }
        await(() -> started(activity, ClientInProgressActivity.class));
        // Runs the looper for about half a second more, so a second start would have time to show
        // up.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(1, logged("INVENTORY RETRIEVAL HAS FINISHED, HANDLING TRANSFER"));
        // Consumes the one expected start; a second call returning null shows nothing else was
        // started.
        shadowOf(activity).getNextStartedActivity();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void defaultSmsQuestionNonTransferableWarningActionBarItemAndSecondaryButton() throws Exception {
        RoleManager roles = app.getSystemService(RoleManager.class);
        // The SMS role is available but not held, so the screen asks whether to become the default
        // messaging app.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        peer(sample(CONTACTS, "contacts.sync.nonTransferrable/x.vcf=BEGIN:VCARD\nFN:X\nEND:VCARD\n",
                "sms.sync/messages.txt=hi\nho\n"), true);
        final ClientDynamicInventorySelectionActivity activity = open();
        await(() -> listed(activity) && count(activity, "messages.sync") == 2);

        shadowOf(activity).clickMenuItem(R.id.action_transfer);
        answer(R.string.non_transferable_message);
        ShadowActivity.IntentForResult question = shadowOf(activity).getNextStartedActivityForResult();
        // The default messaging question is started for a result with this request code.
        assertEquals(49199, question.requestCode);
        // Cancelling the question unchecks messages and shows a toast naming the default messaging
        // app.
        shadowOf(activity).receiveResult(question.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.adapter.getSelection("messages.sync").isChecked());
        assertEquals(app.getString(R.string.messages_left_out, app.getString(R.string.default_messaging_app_name)), ShadowToast.getTextOfLatestToast());
        // declined: the next Transfer goes on without messages
        shadowOf(activity).clickMenuItem(R.id.action_transfer);
        await(() -> started(activity, ClientInProgressActivity.class));
        // The next Transfer goes on without messages, which the engine records as "unselected".
        assertEquals("unselected", Mct.getInstance().getMobileContentTransfer(app).getItems().get("sms.sync").getStatus());

        final ClientDynamicInventorySelectionActivity other = open();
        await(() -> listed(other));
        shadowOf(other).clickMenuItem(R.id.action_transfer);
        answer(R.string.non_transferable_message);
        question = shadowOf(other).getNextStartedActivityForResult();
        ActivityController<SetDefaultMessagingAppQuestionActivity> asked = Robolectric.buildActivity(
                SetDefaultMessagingAppQuestionActivity.class, question.intent).setup();
        // The role is added as held before the question activity gets its result, so it answers
        // RESULT_OK.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
        shadowOf(asked.get()).receiveResult(shadowOf(asked.get()).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(asked.get()).getResultCode());
        // The OK result is passed back to the selection screen, which then starts the transfer.
        shadowOf(other).receiveResult(question.intent, Activity.RESULT_OK, null);
        await(() -> started(other, ClientInProgressActivity.class));

        final ClientDynamicInventorySelectionActivity third = open();
        // The secondary button is pressed only once it is enabled, and it finishes the screen.
        await(() -> listed(third) && third.findViewById(R.id.secondary_button).isEnabled());
        third.findViewById(R.id.secondary_button).performClick();
        assertTrue(third.isFinishing());
    }
}
