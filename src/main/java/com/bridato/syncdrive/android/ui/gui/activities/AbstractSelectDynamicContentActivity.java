/*
 * Shows the screen where the user picks which categories of content to copy from a paired source
 * device, and turns those picks into category selections on mMobileContentTransfer. While the
 * source is still scanning, content progress broadcasts carry partial inventory strings of the
 * form name:count:status, which build or refresh the adapter's MctSelection rows. loadFinalAdapter
 * then rebuilds every row from the complete inventory and the subclass's media categories. Both
 * paths weigh target permissions, source permissions and OTG source denials, and deselect refused
 * categories. The shared messagesChecked, contactsChecked and callLogsChecked flags start from
 * noAutoCheck, follow the user's row toggles and bound what each load checks. The transfer button
 * runs initializeSelectedDataCategories, then startTransfer, which may show a dialog or ask about
 * the default messaging app before calling the subclass's doTransfer.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity;
import com.bridato.syncdrive.android.ui.util.UiUtils;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.ui.adapters.ContentSelectionAdapter;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.ui.controls.TransferContentSpinner;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Abstract base for the content selection screen. Subclasses supply the media categories for a
 * time span, the inventory items, the transfer limit in megabytes, size and time formatting, and
 * the final doTransfer step. This class owns the row building, the permission handling and the
 * transfer button state.
 */
public abstract class AbstractSelectDynamicContentActivity extends MctContentRetrievingAbstractActivity {

    @Inject
    protected ToastFactory mToastFactory;
    @Inject
    protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;
    @Inject
    protected DebugProperties mDebugProperties;
    /**
     * Views found by bindViews in the content_selection layout. Most of the state methods below
     * change them only through runOnUiThread, so they can be called from broadcast and service
     * paths.
     */
    protected View contentView;
    protected ListView listView;
    protected View loadingView;
    protected TextView headerText;
    protected TextView subtitleText;
    protected TextView messageText;
    protected Button transferButton;
    protected Button secondaryButton;
    protected View controlsPanel;
    protected View progressPanel;
    protected TextView timeText;
    protected TextView transferLimitText;
    protected TextView countText;
    protected TextView sizeText;
    public TextView etaText;
    protected TextView summaryText;
    protected TextView detailText;
    /**
     * Total payload in bytes. This field is separate from the local totalSize that
     * initPartialAdapter sums and reports as total_payload.
     */
    protected long totalSize;
    /**
     * Used by showInitialState when no transfer limit applies: a value above zero shows the time,
     * ETA, count and size texts, and zero or less hides the controls panel.
     */
    public long transferEstimate;
    protected boolean useSpinner;
    public TransferContentSpinner categorySpinner;
    public ContentSelectionAdapter adapter;
    /**
     * Transfer limit in bytes, set by updateTransferLimit from the subclass's megabyte value. When
     * it is zero or less, isTransferAllowed applies no size check.
     */
    protected long transferLimit;
    protected ContentSelectionAdapter.OnItemListener itemListener;
    /**
     * Rows the user chose, held on the activity so other classes can reach them.
     */
    public ArrayList<MctSelection> selections;
    public QRCode.Os sourceOs;
    /**
     * When true, ETAs are derived from the number of checked photos and videos at about 13 items
     * per second, not from the measured speed in etaCalculator.
     */
    public boolean useCountEstimate = false;
    /**
     * Category keys in display order, read from the R.array.category_order resource.
     * MCTSelectionSortComparator sorts by a key's index in this list.
     */
    protected List<String> categoryKeys;
    private boolean useActionBarItem;
    private BroadcastReceiver progressReceiver;
    private boolean initFlag = false;
    /**
     * While true, enableTransferButton leaves the transfer controls as they are, so a running
     * transfer cannot be started again from a checked row change.
     */
    public AtomicBoolean transferRunning = new AtomicBoolean(false);
    /**
     * Read by onPrepareOptionsMenu. It is set to false when initialization is deferred, which
     * keeps the action bar transfer item from being shown.
     */
    private boolean transferMenuEnabled = true;
    /**
     * Set once either load path adds a non-transferable row. startTransfer then shows the
     * non-transferable dialog the first time contacts are checked.
     */
    private boolean hasNonTransferable = false;
    boolean nonTransferDialogShown = false;
    /**
     * Cleared by showLoadingState. In OTG mode updateTransferState keeps the transfer button
     * disabled until this is true.
     */
    public AtomicBoolean inventoryLoaded = new AtomicBoolean(false);
    /**
     * From the R.bool.no_auto_check resource. When true, the load paths leave every row unchecked,
     * and initializeSelectedDataCategories pushes the user's choices to mMobileContentTransfer
     * when the transfer button is pressed.
     */
    protected boolean noAutoCheck = false;

    /**
     * startTransfer does nothing while this is false. It becomes true in onCreate unless
     * isInitDeferred says otherwise, and otherwise when a subclass calls markInitialized.
     */
    boolean initialized = false;

    /**
     * False only while requestUserInventory is inside its service call. The finally block sets it
     * back to true even when the call throws.
     */
    protected volatile boolean serviceIdle = true;
    /**
     * Reset on each resume so that the first partial inventory broadcast after it calls
     * onPartialInventoryStarted once.
     */
    boolean partialLoadDone = false;

    /**
     * Update code that initPartialAdapter passes to MctUpdateBroadcast.sendRestoreDetails.
     * Subclasses override it, and the default is -1.
     */
    protected int getUpdateCode() {
        return -1;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be decided before bindViews and the initialized check below. A subclass that defers
        // initialization has to call markInitialized later, or the transfer never starts.
        initialized = !isInitDeferred();
        setContentView(R.layout.content_selection);
        noAutoCheck = getResources().getBoolean(R.bool.no_auto_check);
        if (isOtgMode()) {
            mLog.d(
                    "AbstractSelectDynamicContentActivity", "OTG device pairing started" );

            // In OTG mode, the update broadcasts are sent through the application context before
            // any view is bound.
            MctUpdateBroadcast.sendUpdate(getApplicationContext(), 31);

            if ( isUnrestrictedTarget() ) {

                MctUpdateBroadcast.sendUpdate(getApplicationContext(), 34);

            }
        }

        // These start checked unless the R.bool.no_auto_check resource turns auto-check off. The
        // loaders below also use these flags as an upper bound, so false here keeps the categories
        // unchecked.
        messagesChecked = !noAutoCheck;
        contactsChecked = !noAutoCheck;
        callLogsChecked = !noAutoCheck;
        useActionBarItem = getResources().getBoolean(R.bool.use_action_bar_item);
        setupScreen();
        // The source OS and IP come from the intent extras. If extras exist but lack the OS key,
        // the cast yields null and sourceOs stays null: the check below only replaces unknown, and
        // the log prints the null case.
        final Bundle data = getIntent().getExtras();
        if (data != null) {
            sourceOs = (QRCode.Os) data
                    .get("SOURCE_PARAMETER_QRCODE_OS_OBJ");
            sourceIpAddress = (String) data
                    .get("SOURCE_PARAMETER_QRCODE_IP_OBJ");
        } else {
            sourceOs = QRCode.Os.unknown;
            sourceIpAddress = "";
        }
        if ((sourceOs == QRCode.Os.unknown) && !isUnrestrictedTarget()) {
            // without a source OS in the QR code, assume an Android source
            sourceOs = QRCode.Os.android;
        }
        mLog.d(
                "AbstractSelectDynamicContentActivity", "SOURCE OS == %s, TARGET manufacturer == %s",
                (sourceOs != null ? sourceOs.toString()
                        : "NULL, ie UNKNOWN"), Build.MANUFACTURER);

        // Read before bindViews, whose showLoadingState and later sorts depend on the order list
        // being ready.
        categoryKeys = Arrays
                .asList(getResources().getStringArray(R.array.category_order));
        // bindViews has to run before markInitialized, because updateTransferLimit writes into
        // transferLimitText, which bindViews looks up.
        mPermissionHelper.initialize();
        bindViews();
        if (initialized) {
            markInitialized();
        } else {
            // For deferred initialization the button and the action bar item are turned off.
            // invalidateOptionsMenu makes onPrepareOptionsMenu run again with transferMenuEnabled
            // false, and the loading view is hidden.
            transferButton.setEnabled(false);
            transferButton.setClickable(false);
            transferMenuEnabled = false;
            invalidateOptionsMenu();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the flag startTransfer checks, then loads the limit from getTransferLimitMb and shows
     * it in transferLimitText. Call it only after bindViews.
     */
    protected void markInitialized() {
        initialized = true;
        updateTransferLimit();
    }

    protected boolean isInitDeferred() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Calls restoreState after the framework has restored the view state.
        restoreState();
    }

    @Override
    protected void updateTransferSpeed() {
        try {
            // When the service reports a positive speed in bytes per second, it is added to
            // etaCalculator as a one-second sample. Item time estimates are then refreshed so they
            // follow the new speed. A RemoteException from the service leaves this method without
            // refreshing the estimates.
            if (mServiceInterface != null && mServiceInterface.getSpeed() > 0) {
                etaCalculator.add(1000L, mServiceInterface.getSpeed());
                mLog.d("AbstractSelectDynamicContentActivity", "ServiceSpeed=%d bytes/sec, CalcSpeed=%d bytes/sec",
                           mServiceInterface.getSpeed(), etaCalculator.getBytesPerSecond());
            }
            refreshItemSizes();
        } catch (RemoteException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing this makes the next partial inventory broadcast announce the start of a partial
        // load again.
        partialLoadDone = false;
        // A new receiver is created on each resume and registered for content progress broadcasts.
        // onPause unregisters the one stored here, so registrations stay paired.
        progressReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handleContentProgress(intent);
            }
        };
        MCTBroadcastManager.getInstance(getApplicationContext());
        MCTBroadcastManager.registerReceiver(progressReceiver, new IntentFilter(
                "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS"));

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (progressReceiver != null) {
            MCTBroadcastManager.getInstance(getApplicationContext());
            MCTBroadcastManager.unregisterReceiver(progressReceiver);
        }
    }

    private String stripSuffix(String text) {
        return text != null && text.contains(getString(R.string.counting_suffix))
                ? text.replace(" " + getString(R.string.counting_suffix), "") : text;
    }

    /**
     * Handles a content progress broadcast: OTG progress updates while the OTG connection is active,
     * otherwise a partial inventory update.
     */
    private void handleContentProgress(Intent intent) {
        // While an OTG connection is active, only the OTG extras are handled, in this order of
        // priority: trust needed, trust obtained, analyzing, percentage. Partial inventory strings
        // and applyTransferState are not used in that mode.
        if (OTGManager.getInstance(getApplicationContext(), mLog, null).isActive()) {
            if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_NEEDED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disableTransferControls();
                    }
                });
            } else if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_OBTAINED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTransferState();
                    }
                });
            } else if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_ANALYZING")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingState();
                    }
                });
            } else if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA")) {
                // A percentage of zero or a missing value shows nothing. Otherwise messageText
                // shows the bare number, for example "42", whether or not the second extra is
                // present.
                if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA2")) {
                    final int percentage = intent.getIntExtra(
                            "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", 0);
                    final int secondValue = intent.getIntExtra(
                            "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA2", 0);
                    if (percentage > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messageText.setText(String.valueOf(percentage));
                            }
                        });
                    }
                } else {
                    final int percentage = intent.getIntExtra(
                            "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", 0);
                    if (percentage > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messageText.setText(String.valueOf(percentage));
                            }
                        });
                    }
                }
            }
        } else {
            // Outside OTG the broadcast may carry a partial inventory string such as
            // "contacts.sync:120:1;sms.sync:40:0". Broadcasts without one only reach
            // applyTransferState.
            String partialInventory = intent.getStringExtra("partial-inventory");
            if (partialInventory != null) {
                // The permissions are parsed from the string before any row is built from it.
                UiUtils.parsePermissions(partialInventory);
                if (!partialLoadDone) {
                    onPartialInventoryStarted();
                    partialLoadDone = true;
                }
                mLog.d("AbstractSelectDynamicContentActivity", "loadAdapterPartial(" + partialInventory + ")");
                // The first partial inventory builds the whole adapter and attaches it to the
                // list. Later ones update the existing rows in place.
                if (adapter == null) {
                    initPartialAdapter(partialInventory);
                    listView.setAdapter(adapter);
                } else {
                    // The map starts with placeholder rows, and the adapter's current rows for
                    // supported keys are laid over them. Existing rows keep their objects and
                    // checked state, and the placeholders fill any gaps. Counts are then cleared,
                    // so each broadcast replaces the counts instead of adding to them.
                    HashMap<String, MctSelection> selectionHashMap = createDefaultSelections(shouldIncludeDefaults());
                    for (MctSelection selection : filterSupported(adapter.getSelections(), sourceOs)) {
                        selectionHashMap.put(selection.getKey(), selection);
                    }
                    for (MctSelection selection : selectionHashMap.values()) {
                        selection.clearCount();
                    }
                    // Each entry is split on colons with the surrounding whitespace trimmed.
                    // Entries without exactly three fields are skipped. A count that is not a
                    // number makes Integer.parseInt throw NumberFormatException out of this
                    // handler.
                    for (String entry : Arrays.asList(partialInventory.split("\\s*;\\s*"))) {
                        List<String> valuesList = Arrays.asList(entry.split("\\s*:\\s*"));
                        if (valuesList.size() == 3) {
                            String cat = valuesList.get(0);
                            Integer num = Integer.parseInt(valuesList.get(1));
                            String status = valuesList.get(2);
                            mLog.d("AbstractSelectDynamicContentActivity",
                                    "parsed category name=%s, count=%d, status=%s", cat, num, status);
                            // Entries from the messages categories are added into the single
                            // messages.sync row, and only when the target has the messages
                            // permission. For example, "sms.sync:40:1;mms.sync:5:0" gives a count
                            // of 0 + 40 + 5 = 45 after the clear. The row becomes PENDING and
                            // checked only the first time, so a later broadcast does not undo a
                            // user's uncheck.
                            if (isMessagesCategory(cat)) {
                                MctSelection selection = selectionHashMap.get("messages.sync");
                                if (selection != null && mPermissionManager.hasMessagesPermission()) {
                                    Integer total = selection.getCount() + num;
                                    if (total > 0) {
                                        selection.setCount(total);
                                        if (selection.getSelectionType() != MctSelection.SelectionType.PENDING) {
                                            selection.setSelectionType(MctSelection.SelectionType.PENDING);
                                            selection.setChecked(!noAutoCheck);
                                        }
                                    }
                                    selection.setScanning(parseBoolFlag(status));
                                    if (selection.getKey().equals("permission_messages")) {
                                        selection.setScanning(parseBoolFlag(status));
                                        mLog.d("AbstractSelectDynamicContentActivity",
                                                "somehow %s scanning status = %b(%s)", selection.getKey(),
                                                parseBoolFlag(status), status);
                                    }
                                }
                                // Message entries never reach the per-category code below, even
                                // when the row is missing or the permission is lacking.
                                continue;
                            }
                            // Without the target permission, contacts and call log entries are
                            // ignored, and their rows keep the count cleared above.
                            if (!mPermissionManager.hasContactsPermission() && cat.equals("contacts.sync")) {
                                mLog.d("AbstractSelectDynamicContentActivity",
                                        "(c)here %s perm is not granted!", cat);
                                continue;
                            }
                            if (!mPermissionManager.hasCallLogsPermission() && cat.equals("calllogs.sync")) {
                                mLog.d("AbstractSelectDynamicContentActivity",
                                        "(l)here %s perm is not granted!", cat);
                                continue;
                            }
                            // Keys that have no row in the map are dropped. A positive count moves
                            // a row to PENDING and applies auto-check once. The merged
                            // non-transferable contacts row never does. A non-transferable row
                            // never shows as scanning.
                            MctSelection selection = selectionHashMap.get(cat);
                            if (selection != null) {
                                selection.setCount(num);
                                MctSelection.SelectionType selectionType = selection.getSelectionType();
                                if (num > 0 && selectionType != MctSelection.SelectionType.PENDING
                                        && !cat.equals("contacts.sync.nonTransferrable")) {
                                    selection.setSelectionType(MctSelection.SelectionType.PENDING);
                                    selection.setChecked(!noAutoCheck);
                                }
                                selection.setScanning(parseBoolFlag(status) && !isNonTransferable(cat));
                            }
                        }
                    }
                    // The adapter is refilled from the map. The non-transferable rows are merged
                    // first and estimated sizes filled in, then the rows are sorted by category
                    // order. The data set change is posted to the UI thread.
                    adapter.clear();
                    mergeNonTransferable(selectionHashMap);
                    for (MctSelection selection : selectionHashMap.values()) {
                        fillMissingSize(selection, 1024L);
                        adapter.addItem(selection);
                    }
                    adapter.sort(new MCTSelectionSortComparator());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                updateTransferState();
                mLog.d("AbstractSelectDynamicContentActivity", "loadAdapterPartial() - end");
            }
            applyTransferState(transferState);
        }
    }

    /**
     * Sets the button state right away and also through showWaitingState's posted runnable. The
     * secondary button is disabled only if the layout provided it.
     */
    private void disableTransferControls() {
        transferButton.setEnabled(false);
        transferButton.setClickable(false);
        showWaitingState();
        if (secondaryButton != null) {
            secondaryButton.setEnabled(false);
        }
    }

    /**
     * Does something only when auto-check is off. Each row's checked state is then pushed to
     * mMobileContentTransfer just before a button-started transfer. The messages row maps to the
     * four message keys. Checked contacts select contacts.sync and deselect its non-transferable
     * part. Any exception is logged, and the transfer still goes on.
     */
    private void initializeSelectedDataCategories() {
        try {
            if (noAutoCheck && adapter != null) {
                ArrayList<MctSelection> list = adapter.getSelections();
                for (int i = 0; i < list.size(); i++) {
                    MctSelection selection = list.get(i);
                    if (selection.getKey().equalsIgnoreCase("messages.sync")) {
                        if (selection.isChecked()) {
                            mMobileContentTransfer.setCategorySelected("messages.sync", true, 0);
                            mMobileContentTransfer.setCategorySelected("sms.sync", true, 0);
                            mMobileContentTransfer.setCategorySelected("mms.sync", true, 0);
                            mMobileContentTransfer.setCategorySelected("mms.sync.attachments", true, 0);
                            messagesChecked = true;
                        } else {
                            disableMessagesTransfer();
                        }
                    } else if (selection.getKey().equalsIgnoreCase("contacts.sync")) {
                        if (selection.isChecked()) {
                            mMobileContentTransfer.setCategorySelected("contacts.sync", true, 0);
                            mMobileContentTransfer.setCategorySelected("contacts.sync.nonTransferrable", false, 0);
                        } else {
                            disableContactsTransfer();
                        }
                    } else if (selection.isChecked()) {
                        mMobileContentTransfer.setCategorySelected(selection.getKey(), true, 0);
                    } else {
                        disableCategory(selection.getKey());
                    }
                }
            }
        } catch (Exception e) {
            mLog.d("AbstractSelectDynamicContentActivity",
                    "Exception in initializeSelectedDataCategories() : AbstractSelectDynamicContentActivity", e);
            e.printStackTrace();
        }
    }

    private void updateAdapter() {
        // Runs when the user picks a time span in the spinner. The subclass is told the span, then
        // the counts and sizes of selectable media rows are reloaded for it. A key is matched
        // case-insensitively against category names, and a row with no matching category gets
        // count 0 and size 0. The adapter must already exist.
        final int timeSpan = categorySpinner.getTimeSpan();
        setTimeSpan(timeSpan);
        List<TransferableCategory> categories = getCategories(timeSpan);
        for (MctSelection selection : filterSupported(adapter.getAllSelections(), sourceOs)) {
            if (isMediaCategory(selection.getKey())) {
                if (selection.isSelectable()) {
                    String key = selection.getKey();
                    TransferableCategory category = null;
                    if (categories != null && key != null) {
                        for (TransferableCategory candidate : categories) {
                            if (key.equalsIgnoreCase(candidate.getName())) {
                                category = candidate;
                                break;
                            }
                        }
                    }
                    selection.setCount(category != null ? category.getCount() : 0);
                    selection.setSize(category != null ? category.getSizeInBytes() : 0L);
                }
                mLog.d("AbstractSelectDynamicContentActivity",
                        "updateAdapter(): itemkey=%s, checked=%b, timespan=%d", selection.getKey(),
                        selection.isChecked(), timeSpan);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                showInitialState();
            }
        });
    }

    /**
     * Reformats each row's time estimate from its size, using formatTimeEstimate and so the
     * current transfer speed, then redraws the list. With no adapter it does nothing.
     */
    protected final void refreshItemSizes() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                MctSelection selection = (MctSelection) adapter.getItem(i);
                selection.setSizeTime(this.formatTimeEstimate(selection
                        .getSize()));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * In count mode the ETA is one plus the counts of the checked video and photo rows, divided by
     * 13 items per second and kept in whole seconds. For example, 50 photos and 100 videos give
     * 151 / 13 = 11, so 11000 ms. With nothing checked, 1 / 13 = 0 ms. Outside count mode the
     * shared static value is returned unchanged.
     */
    public final long computeInitialEta() {
        // Set ContentTransferBaseActivity.initial_ETA if ETA estimation is based on item count
        if (useCountEstimate) {
            long etaCount = 1;
            MctSelection selection = adapter.getSelection("videos.sync");
            if (selection.isChecked()) {
                etaCount += selection.getCount();
            }
            selection = adapter.getSelection("photos.sync");
            if (selection.isChecked()) {
                etaCount += selection.getCount();
            }
            if (etaCount > 0) {
                // assumes about 13 items per second
                ContentTransferBaseActivity.initial_ETA = (etaCount / 13) * 1000;
            }
            mLog.d("AbstractSelectDynamicContentActivity", "initial_ETA:%d", ContentTransferBaseActivity.initial_ETA);
        }
        return ContentTransferBaseActivity.initial_ETA;
    }

    /**
     * Computes the shared initial ETA for a payload size and returns it as a formatted duration.
     * In count mode the size only affects the one-second floor below. Because the value is static,
     * each call overwrites what computeInitialEta or other screens stored.
     */
    protected final String formatEta(long sizeInBytes) {
        // Set ContentTransferBaseActivity.initial_ETA if ETA estimation is based on item count
        if (useCountEstimate) {
            long etaCount = 1;
            if (adapter.getSelection("videos.sync").isChecked()) {
                etaCount += adapter.getSelection("videos.sync").getCount();
            }
            if (adapter.getSelection("photos.sync").isChecked()) {
                etaCount += adapter.getSelection("photos.sync").getCount();
            }
            if (etaCount > 0) {
                // assumes about 13 items per second
                ContentTransferBaseActivity.initial_ETA = (etaCount / 13) * 1000;
            }
        } else {
            // Without a count estimate, the duration comes from the measured speed in
            // etaCalculator. Because refreshItemSizes and this method both depend on it,
            // estimates change as speed samples arrive.
            ContentTransferBaseActivity.initial_ETA = etaCalculator.calculateMilliseconds(sizeInBytes);
        }
        // Any non-empty payload shows at least one second. For example, a 0 ms estimate for 2048
        // bytes becomes 1000 ms, while size 0 keeps 0.
        if (sizeInBytes > 0 && ContentTransferBaseActivity.initial_ETA < 1000) {
            ContentTransferBaseActivity.initial_ETA = 1000;
        }
        mLog.d("AbstractSelectDynamicContentActivity", "getEtaTimeValue sizeInBytes=%d, initial_ETA=%d", sizeInBytes,
                ContentTransferBaseActivity.initial_ETA);
        return MobileContentTransferUtils.formatDuration(ContentTransferBaseActivity.initial_ETA);
    }

    /**
     * Adds a placeholder row for a category before any inventory is known, in this order of
     * priority: non-transferable, explicit permission key, source permission missing, otherwise
     * NOT_FOUND. A category the source OS does not support gets no row and is deselected in
     * mMobileContentTransfer. Messages clear all four message keys, and contacts also clear their
     * non-transferable part.
     */
    private void addCategoryItem(HashMap<String, MctSelection> hashMap, String cat) {
        if (isSupportedBySource(cat, sourceOs)) {
            if (isNonTransferable(cat)) {
                final MctSelection item = new MctSelection(cat, getCategoryName(cat),
                        getCategoryIcon(cat), MctSelection.SelectionType.NON_TRANSFERABLE);
                hashMap.put(cat, item);
            } else if (cat.equals("permission_contacts")
                    || cat.equals("permission_messages")
                    || cat.equals("permission_calllogs")) {
                final MctSelection item = new MctSelection(cat, getCategoryName(cat),
                        getCategoryIcon(cat), MctSelection.SelectionType.PERMISSION_DENY);
                hashMap.put(cat, item);
            } else if (!UiUtils.hasSourcePermission(cat)) {
                final MctSelection item = new MctSelection(cat, getCategoryName(cat), getCategoryIcon(cat),
                        MctSelection.SelectionType.PERMISSION_DENY);
                hashMap.put(cat, item);
            } else {
                final MctSelection item = new MctSelection(cat, getCategoryName(cat),
                        getCategoryIcon(cat), MctSelection.SelectionType.NOT_FOUND);
                hashMap.put(cat, item);
            }
            mLog.d("AbstractSelectDynamicContentActivity", "addNotFoundMctSelection: cat=%s, selectionType=%s to hashMap",
                    cat, hashMap.get(cat).getSelectionType().toString());
        } else {
            mLog.d("AbstractSelectDynamicContentActivity",
                    "addNotFoundMctSelection: cat=%s is NOT supported on the source. Un-check DB!",
                    cat);
            if (isMessagesCategory(cat)) {
                disableMessagesTransfer();
            } else if ("contacts.sync".contentEquals(cat)) {
                disableContactsTransfer();
            } else {
                disableCategory(cat);
            }
        }
    }

    /**
     * With defaults enabled, the map gets placeholder rows for twelve category keys. Real
     * inventory data later replaces them by key. With defaults disabled, the map starts empty, so
     * only categories found in the inventory get rows.
     */
    private HashMap<String, MctSelection> createDefaultSelections(boolean isInitDefault) {
        final HashMap<String, MctSelection> hashMap = new HashMap<String, MctSelection>();
        if (isInitDefault) {
            addCategoryItem(hashMap, "contacts.sync");
            addCategoryItem(hashMap, "contacts.sync.nonTransferrable");
            addCategoryItem(hashMap, "videos.sync.nonTransferrable");
            addCategoryItem(hashMap, "photos.sync.nonTransferrable");
            addCategoryItem(hashMap, "messages.sync");
            addCategoryItem(hashMap, "calllogs.sync");
            addCategoryItem(hashMap, "photos.sync");
            addCategoryItem(hashMap, "videos.sync");
            addCategoryItem(hashMap, "music.sync");
            addCategoryItem(hashMap, "document.sync");
            addCategoryItem(hashMap, "settings.sync");
            addCategoryItem(hashMap, "application_shortcuts.sync");
        }
        return hashMap;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // UI Configuration and functions
    //
    // //////////////////////////////////////////////////////////////////////////////////////////////////////

    private synchronized ContentSelectionAdapter.OnItemListener getItemListener() {
        // One listener is created lazily and shared by every adapter from createAdapter, so
        // rebuilding the adapter keeps the same check handling. The method is synchronized so two
        // threads cannot create two listeners.
        if (itemListener == null) {
            itemListener = new ContentSelectionAdapter.OnItemListener() {
                @Override
                public void onItemChecked(MctSelection item) {
                    mLog.d("AbstractSelectDynamicContentActivity", "onItemListener.onItemChecked()");
                    // The flags the screen consults for messages, contacts and call logs follow
                    // their rows.
                    messagesChecked = item.getKey().equals("messages.sync") ? item.isChecked() : messagesChecked;
                    contactsChecked = item.getKey().equals("contacts.sync") ? item.isChecked() : contactsChecked;
                    callLogsChecked = item.getKey().equals("calllogs.sync") ? item.isChecked() : callLogsChecked;
                    updateTransferState();
                }
            };
        }
        return itemListener;
    }

    /**
     * In OTG mode the button stays disabled until the inventory has loaded. Otherwise the button
     * state follows the checked rows.
     */
    private void updateTransferState() {
        if (isOtgMode() && !inventoryLoaded.get() ) {
            showWaitingState();
        } else {
            enableTransferButton();
        }
    }

    /**
     * Each new adapter uses the shared item listener and shows the localized counting string while
     * a row is still scanning.
     */
    private ContentSelectionAdapter createAdapter(){
        return new ContentSelectionAdapter(
                this, getItemListener(), 0, getApplicationContext().getResources().getString(R.string.counting), mLog);
    }

    /**
     * Initializes the whole adapter from a partial inventory string ("name:count:status;...").
     */
    final void initPartialAdapter(final String partialInventory) {
        mLog.d("AbstractSelectDynamicContentActivity", "initAdapterFromPartialCatalog(" + partialInventory + ")");
        // A fresh adapter replaces any earlier one. Rows go in only at the end, and only when the
        // inventory string is non-empty. A null or empty string leaves the adapter with no rows
        // and sends no restore details.
        adapter = createAdapter();
        final HashMap<String, MctSelection> selectionHashMap = createDefaultSelections(shouldIncludeDefaults());

        // Restricted transfers deselect messages, call logs and settings in
        // mMobileContentTransfer. Rows for them can still be built below.
        if (mApiConfigManager.isRestrictedTransferEnabled() || isRestrictedTarget()) {
            disableMessagesTransfer();
            disableCategory("calllogs.sync");
            disableCategory("settings.sync");
        }
        if ((partialInventory != null) && !partialInventory.isEmpty()) {
            // sms.sync and mms.sync are collected into one messages row. The status of the last
            // one seen wins, and it is scanning if either one is scanning.
            boolean messagesFound = false;
            int messagesStatus = 0;
            boolean messagesScanning = false;
            int messagesCount = 0;
            // First pass: only non-media categories the source supports. Media rows are built in
            // the second pass, after the permission overrides. Other non-media keys fall through
            // without changing the map, so their placeholder rows stay.
            for (final String entry : Arrays.asList(partialInventory.split("\\s*;\\s*"))) {
                // every entry is name:count:status
                final List<String> valuesList = Arrays.asList(entry.split("\\s*:\\s*"));
                if (valuesList.size() == 3) {
                    String cat = valuesList.get(0);
                    if (isSupportedBySource(cat, sourceOs) && !isMediaCategory(cat)) {
                        Integer num = Integer.parseInt(valuesList.get(1));
                        String permStr = valuesList.get(2);
                        boolean scanning = parseBoolFlag(permStr);
                        // The third field is parsed as a number here. For example,
                        // "sms.sync:30:1;mms.sync:4:3" gives a count of 34, a status of 3 and
                        // scanning true. A status that is not a number throws
                        // NumberFormatException.
                        if (cat.equals("sms.sync") || cat.equals("mms.sync")) {
                            messagesCount += num;
                            messagesStatus = Integer.parseInt(permStr);
                            messagesFound = true;
                            messagesScanning |= scanning;
                        } else if (!cat.equals("mms.sync.attachments")) {
                            // Non-transferable rows are added only when the subclass supports
                            // them. They are never shown as scanning, and their subtitle is the
                            // category's title.
                            if (isNonTransferable(cat)) {
                                if (supportsNonTransferable() && isSupportedBySource(cat, sourceOs)) {
                                    final MctSelection es = new MctSelection(cat, getCategoryName(cat), num,
                                            getCategoryIcon(cat), MctSelection.SelectionType.NON_TRANSFERABLE);
                                    es.setScanning(false);
                                    selectionHashMap.put(cat, es);
                                    es.setSubTitle(getCategoryTitle(cat));
                                    mLog.d(
                                            "AbstractSelectDynamicContentActivity",
                                            "initAdapterFromPartial add %s, selectionType=%s, scanning=%b to hashMap",
                                            cat, es.getSelectionType().toString(), scanning);
                                    hasNonTransferable = true;
                                }
                            } else if (cat.equals("calllogs.sync")) {
                                // Call logs need the target permission and the source permission.
                                // In OTG mode a source-side denial also refuses them.
                                boolean callLogsAllowed = mPermissionManager.hasCallLogsPermission()
                                        && UiUtils.hasSourcePermission("calllogs.sync");
                                if (callLogsAllowed && isOtgMode()) {
                                    OTGManager.getInstance(getApplicationContext(), mLog, null );
                                    if (OTGManager.isSourceCallLogsDenied()) {
                                        callLogsAllowed = false;
                                    }
                                }
                                if (callLogsAllowed) {
                                    if (isSupportedBySource(cat, sourceOs)) {
                                        // A row with a positive count starts checked unless
                                        // auto-check is off.
                                        boolean sel = (num > 0);
                                        if (noAutoCheck) {
                                            sel = false;
                                        }
                                        final MctSelection es = new MctSelection(
                                                cat, getCategoryName(cat), num, 0, 0L, sel, getCategoryIcon(cat),
                                                formatTimeEstimate(0L));
                                        es.setScanning(scanning);
                                        selectionHashMap.put(cat, es);
                                        mLog.d(
                                                "AbstractSelectDynamicContentActivity",
                                                "initAdapterFromPartial add %s, selectionType=%s, scanning=%b to hashMap",
                                                cat, es.getSelectionType()
                                                        .toString(), scanning);
                                    }
                                } else {
                                    // A refused category gets a PERMISSION_DENY row with count
                                    // zero and is deselected in the transfer. The permission
                                    // helper then updates the row before it goes into the map.
                                    final MctSelection es = new MctSelection(cat, getCategoryName(cat), 0,
                                            getCategoryIcon(cat), MctSelection.SelectionType.PERMISSION_DENY);
                                    es.setScanning(false);
                                    disableCategory(cat);
                                    if (isSupportedBySource("calllogs.sync", sourceOs)) {
                                        mPermissionHelper.updateDeniedSelection(cat, es);
                                        selectionHashMap.put(cat, es);
                                        mLog.d(
                                                "AbstractSelectDynamicContentActivity",
                                                "initAdapterFromPartial DENIED %s, selectionType=%s, scanning=%b to hashMap",
                                                cat, es.getSelectionType().toString(), false);
                                    }
                                }
                            } else if (cat.equals("contacts.sync")) {
                                if (mPermissionManager.hasContactsPermission()
                                        && UiUtils.hasSourcePermission("contacts.sync")) {
                                    if (isSupportedBySource(cat, sourceOs)) {
                                        boolean sel = (num > 0);
                                        if (noAutoCheck) {
                                            sel = false;
                                        }
                                        final MctSelection es = new MctSelection(
                                                cat, getCategoryName(cat), num, 0, 0L, sel, getCategoryIcon(cat),
                                                formatTimeEstimate(0L));
                                        es.setScanning(scanning);
                                        selectionHashMap.put(cat, es);
                                        mLog.d(
                                                "AbstractSelectDynamicContentActivity",
                                                "initAdapterFromPartial add %s, selectionType=%s, scanning=%b to hashMap",
                                                cat, es.getSelectionType()
                                                        .toString(), scanning);
                                    }
                                } else {
                                    final MctSelection es = new MctSelection(cat, getCategoryName(cat), 0,
                                            getCategoryIcon(cat), MctSelection.SelectionType.PERMISSION_DENY);
                                    es.setScanning(false);
                                    disableContactsTransfer();
                                    if (isSupportedBySource("contacts.sync", sourceOs)) {
                                        mPermissionHelper.updateDeniedSelection(cat, es);
                                        selectionHashMap.put(cat, es);
                                        mLog.d(
                                                "AbstractSelectDynamicContentActivity",
                                                "initAdapterFromPartial DENIED %s, selectionType=%s, scanning=%b to hashMap",
                                                cat, es.getSelectionType().toString(), false);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The messages row is built when the inventory had sms or mms entries, or when the
            // source OS supports messages. Without that support, no row is added, but the transfer
            // is still deselected on denial.
            final boolean allowMessages = isSupportedBySource("messages.sync",
                    sourceOs);
            if (messagesFound || allowMessages) {
                boolean smsTargetPermission = mPermissionManager.hasMessagesPermission();
                mLog.d(
                        "AbstractSelectDynamicContentActivity", "Target Message Permission = %b",
                        smsTargetPermission);
                if (smsTargetPermission && isOtgMode()) {
                    OTGManager.getInstance(getApplicationContext(), mLog, null );
                    if (OTGManager.isSourceMessagesDenied()) {
                        smsTargetPermission = false;
                    }
                    mLog.d("AbstractSelectDynamicContentActivity",
                            "After OTG Source Message Permission = %b",
                            smsTargetPermission);
                }
                if (messagesStatus == 3) {
                    // status 3: the source has no message permission
                    smsTargetPermission = false;
                    mLog.d(
                            "AbstractSelectDynamicContentActivity",
                            "Source Message Permission = %b(%d)", false, messagesStatus);
                }
                if (!smsTargetPermission) {
                    final MctSelection deniedSelection = new MctSelection(
                            "messages.sync", getCategoryName("messages.sync"),
                            0, getCategoryIcon("messages.sync"),
                            MctSelection.SelectionType.PERMISSION_DENY);
                    disableMessagesTransfer();
                    deniedSelection.setScanning(false);
                    if (allowMessages) {
                        mPermissionHelper.updateDeniedSelection("messages.sync",
                                deniedSelection);
                        selectionHashMap.put("messages.sync", deniedSelection);
                        mLog.d("AbstractSelectDynamicContentActivity",
                                "initAdapterFromPartial DENIED %s, selectionType=%s to hashMap",
                                "messages.sync", deniedSelection
                                        .getSelectionType().toString());
                    }
                } else {
                    // Messages stay checked only when there is at least one message, the source
                    // supports messages, and the flag was already set. For example, a count of 0
                    // clears the flag, and disableMessagesTransfer then deselects all four message
                    // keys.
                    messagesChecked = (messagesCount > 0) && allowMessages && messagesChecked;
                    if (allowMessages) {
                        if (noAutoCheck) {
                            messagesChecked = false;
                        }
                        final MctSelection es = new MctSelection(
                                "messages.sync", getCategoryName("messages.sync"),
                                messagesCount, 0, 0L, messagesChecked, getCategoryIcon("messages.sync"),
                                formatTimeEstimate(0L));
                        es.setScanning(messagesScanning);
                        selectionHashMap.put("messages.sync", es);
                        mLog.d(
                                "AbstractSelectDynamicContentActivity",
                                "initAdapterFromPartial add %s, selectionType=%s, scanning=%b to hashMap",
                                "messages.sync", es.getSelectionType()
                                        .toString(), messagesScanning);
                    }
                    if (!messagesChecked) {
                        disableMessagesTransfer();
                    }
                }
            }

            // In OTG mode, a source-side contacts denial replaces whatever contacts row the first
            // pass built with a PERMISSION_DENY row.
            if (isSupportedBySource("contacts.sync", sourceOs)) {
                boolean sel = mPermissionManager.hasContactsPermission();
                if (sel && isOtgMode()) {
                    mLog.d(
                            "AbstractSelectDynamicContentActivity", "OTG Contacts Permission review: target init scan = %b", sel);
                    OTGManager.getInstance(getApplicationContext(), mLog, null );
                    if (OTGManager.isSourceContactsDenied()) {
                        mLog.d(
                                "AbstractSelectDynamicContentActivity", "OTG: Source Contacts Permission Partial Scan = false (denied!)");
                        final MctSelection es = new MctSelection(
                                "contacts.sync", getCategoryName("contacts.sync"), 0, getCategoryIcon("contacts.sync"),
                                MctSelection.SelectionType.PERMISSION_DENY);
                        disableCategory("contacts.sync");
                        mPermissionHelper.updateDeniedSelection("contacts.sync", es);
                        selectionHashMap.put("contacts.sync", es);
                        mLog.d("AbstractSelectDynamicContentActivity",
                                "added %s, selectionType=%s to hashMap",
                                "contacts.sync",
                                selectionHashMap.get("contacts.sync")
                                        .getSelectionType().toString());
                        mLog.d(
                                "AbstractSelectDynamicContentActivity", "Stored Contacts Permission Partial Scan = " + es.getSelectionType());
                    }
                }
            }

            // The same OTG override as for contacts, applied to call logs.
            if (isSupportedBySource("calllogs.sync", sourceOs)) {
                boolean sel = mPermissionManager.hasCallLogsPermission();
                if (sel && isOtgMode()) {
                    mLog.d(
                            "AbstractSelectDynamicContentActivity", "OTG Call Logs Permission review: target init scan = %b", sel);
                    OTGManager.getInstance(getApplicationContext(), mLog, null );
                    if (OTGManager.isSourceCallLogsDenied()) {
                        mLog.d(
                                "AbstractSelectDynamicContentActivity", "OTG: Source Call Logs Permission Partial Scan = false (denied!)");
                        final MctSelection es = new MctSelection(
                                "calllogs.sync", getCategoryName("calllogs.sync"), 0, getCategoryIcon("calllogs.sync"),
                                MctSelection.SelectionType.PERMISSION_DENY);
                        disableCategory("calllogs.sync");
                        mPermissionHelper.updateDeniedSelection("calllogs.sync", es);
                        selectionHashMap.put("calllogs.sync", es);
                        mLog.d("AbstractSelectDynamicContentActivity",
                                "added %s, selectionType=%s to hashMap",
                                "calllogs.sync",
                                selectionHashMap.get("calllogs.sync")
                                        .getSelectionType().toString());
                        mLog.d(
                                "AbstractSelectDynamicContentActivity", "Stored Call Logs Permission Partial Scan = " + es.getSelectionType());
                    }
                }
            }

            // media categories are handled in a second pass
            final RestoreDetails restoreDetails = createRestoreDetails();
            // The subclass is given the spinner's current time span before the media rows are
            // built.
            setTimeSpan(categorySpinner.getTimeSpan());
            long totalSize = 0;
            for (final String entry : Arrays.asList(partialInventory
                    .split("\\s*;\\s*"))) {
                final List<String> valuesList = Arrays.asList(entry.split("\\s*:\\s*"));
                if (valuesList.size() == 3) {
                    String cat = valuesList.get(0);
                    if (isMediaCategory(cat)) {
                        Integer num = Integer.parseInt(valuesList.get(1));
                        String permStr = valuesList.get(2);
                        boolean scanning = parseBoolFlag(permStr);
                        if (isSupportedBySource(cat, sourceOs)) {
                            boolean sel = false;
                            // Media rows with a count of zero start checked in OTG mode, but not
                            // otherwise. With auto-check off, none start checked.
                            if (isOtgMode()) {
                                if (num >= 0) {
                                    sel = true;
                                }
                            } else {
                                if (num > 0) {
                                    sel = true;
                                }
                            }

                            if (noAutoCheck) {
                                sel = false;
                            }
                            final MctSelection es = new MctSelection(cat,
                                    getCategoryName(cat), num, 0, 0L, sel, getCategoryIcon(cat),
                                    formatTimeEstimate(0L));
                            es.setScanning(scanning);
                            selectionHashMap.put(cat, es);
                            mLog.d(
                                    "AbstractSelectDynamicContentActivity",
                                    "initAdapterFromPartial addMedia %s, selectionType=%s, scanning=%b to hashMap",
                                    cat, es.getSelectionType().toString(),
                                    scanning);
                        }
                    }
                }
            }
            mergeNonTransferable(selectionHashMap);

            // Each row is added to the adapter, its size (estimated where it was zero) is added to
            // the total payload, and it is recorded in the restore details under its display name.
            for (final MctSelection selection : selectionHashMap.values()) {
                fillMissingSize(selection, 1024L);
                adapter.addItem(selection);
                totalSize += selection.getSize();
                ItemCategory category = new ItemCategory(selection.getName(),
                        selection.getCount(), 0, 0, selection.getSize(), 0L);
                restoreDetails.putCategory(selection.getName(), category);
            }
            mDataCollectionWrapper.getCollector().getTransferAttributes().putLong("total_payload", totalSize);
            // The initial estimate is stored in whole seconds. computeInitialEta reads the photo
            // and video rows, so it must run after the rows are added above. For example, 11000 ms
            // is stored as 11.
            if (useCountEstimate) {
                long eta = computeInitialEta();
                if (eta > 0) {
                    eta = eta/1000;
                }
                mDataCollectionWrapper.getCollector().getTransferAttributes().putInt("initial_transfer_estimate", (int) eta);
            } else {
                mDataCollectionWrapper.getCollector().getTransferAttributes().putInt("initial_transfer_estimate",
                        (int)(etaCalculator.calculateMilliseconds(totalSize)/1000L));
            }
            adapter.sort(new MCTSelectionSortComparator());
            // The restore details are broadcast only after the adapter is filled and sorted.
            MctUpdateBroadcast.sendRestoreDetails(getApplicationContext(), this.getUpdateCode(), restoreDetails, null, null);

            mLog.d("AbstractSelectDynamicContentActivity", "initAdapterFromPartialCatalog() - end");
        }
    }

    /**
     * Only the exact string "1" counts as true. null, "0", "3" and "1 " all give false.
     */
    static boolean parseBoolFlag(String scanString) {
        return (scanString != null && "1".contentEquals(scanString));
    }

    /**
     * Merges the non transferable categories into a single contacts.sync.nonTransferrable selection whose
     * subtitle lists the counts of each category.
     *
     * @param hashMap
     */
    private void mergeNonTransferable( HashMap<String, MctSelection> hashMap ) {
        // The first key is the one the merged row keeps.
        String candidateKeys[] = { "contacts.sync.nonTransferrable", "videos.sync.nonTransferrable",
                "photos.sync.nonTransferrable" };
        StringBuffer subTitleBuffer = new StringBuffer();
        if (hashMap != null) {
            MctSelection firstSelection = null;
            int found = 0;
            // Every candidate present is removed from the map, even with count zero. Only
            // candidates with a positive count add a line to the subtitle. The row object that is
            // kept is the last candidate found. For example, contacts 3 and photos 2 give a
            // subtitle of "3 <contacts title>\n2 <photos title>\n" on the photos row, re-keyed to
            // contacts. If no candidate has items, nothing is put back.
            for (String candidate : candidateKeys) {
                if (hashMap.containsKey(candidate)) {
                    firstSelection = hashMap.get(candidate);
                    String key = firstSelection.getKey();
                    if (firstSelection.getCount() > 0) {
                        String categoryTitle = firstSelection.getCount() + " " + getCategoryTitle(key);
                        System.out.println("categoryTitle = " + categoryTitle);
                        subTitleBuffer.append(categoryTitle);
                        subTitleBuffer.append("\n");
                        found++;
                    }
                    hashMap.remove(candidate);
                }
            }
            if (found > 0 && firstSelection != null) {
                firstSelection.setKey(candidateKeys[0]);
                firstSelection.setSubTitle(subTitleBuffer.toString());
                hashMap.put(candidateKeys[0], firstSelection);
            }
        }
    }

    /**
     * Loads the final adapter from the complete inventory.
     * @param checkTransferButton 
     */
    public final synchronized void loadFinalAdapter(boolean checkTransferButton) {
        // synchronized, so overlapping final loads build their maps one after another. When
        // checkTransferButton is false, unsupported or refused categories are deselected in
        // mMobileContentTransfer. When it is true, the button state is updated at the end.
        mLog.d("AbstractSelectDynamicContentActivity", "loadAdapterFinal() - start, checkTransferButton=%b", checkTransferButton);

        // The rows go into this adapter, even when a later call has replaced it by the time they
        // are added, so each row is listed once.
        final ContentSelectionAdapter rows = createAdapter();
        adapter = rows;
        // The final inventory header is parsed for permissions before any row is built from it.
        String inventoryString = Utilities.getHeader("inventory");
        mLog.d("AbstractSelectDynamicContentActivity", "gotSuccess, have the final inventory header=%s", inventoryString);
        UiUtils.parsePermissions(inventoryString);

        final HashMap<String, MctSelection> selectionHashMap = createDefaultSelections(shouldIncludeDefaults());
        long messagesSize = 0;
        long callLogSize = 0;
        long contactSize = 0;
        int callLogsTotal = 0;
        int contactsTotal = 0;
        String messageStatus = "";
        int messagesTotal = 0;
        // The inventory items are folded into the map. Message parts are summed, with attachments
        // adding size only. Contacts and call logs are totalled for the per-category code below.
        // Other supported keys get a row, which is a PERMISSION_DENY row with count zero when the
        // source lacks permission.
        for (Map.Entry<String, Item> entry : getInventoryItems().entrySet()) {
            String key = entry.getKey();
            final Item item = entry.getValue();
            mLog.d("AbstractSelectDynamicContentActivity", "load standard item %s to selection (id/type=%s, status=%s)",
                    key, item.getType(), item.getStatus());
            if (key.equals("sms.sync") || key.equals("mms.sync")) {
                messagesTotal += item.getCount();
                messagesSize += item.getSize();
                messageStatus = item.getStatus();
            } else if (key.equals("mms.sync.attachments")) {
                messagesSize += item.getSize();
            } else if (isNonTransferable(key)) {
                if (supportsNonTransferable() && isSupportedBySource(key, sourceOs)) {
                    selectionHashMap.put(key, new MctSelection(key, getCategoryName(key), item.getCount(),
                            getCategoryIcon(key), MctSelection.SelectionType.NON_TRANSFERABLE, getCategoryTitle(key)));
                    mLog.d("AbstractSelectDynamicContentActivity", "std added %s, selectionType=%s to hashMap", key,
                            selectionHashMap.get(key).getSelectionType().toString());
                    if (!checkTransferButton) {
                        disableCategory(key);
                    }
                    hasNonTransferable = true;
                }
            } else if (key.equals("contacts.sync") && isSupportedBySource("contacts.sync", sourceOs)) {
                contactsTotal += item.getCount();
                contactSize += item.getSize();
                mLog.d("AbstractSelectDynamicContentActivity",
                        "contacts: count=%d, size=%d", contactsTotal, contactSize);
            } else if (key.equals("calllogs.sync") && isSupportedBySource("calllogs.sync", sourceOs)) {
                callLogsTotal += item.getCount();
                callLogSize += item.getSize();
                mLog.d("AbstractSelectDynamicContentActivity",
                        "call logs: count=%d, size=%d", callLogsTotal, callLogSize);
            } else if (isSupportedBySource(key, sourceOs)) {
                boolean sel = (item.getCount() > 0);
                if (noAutoCheck) {
                    sel = false;
                }
                MctSelection mctSelection;
                if (!UiUtils.hasSourcePermission(key)) {
                    mctSelection = new MctSelection(key, getCategoryName(key), 0, getCategoryIcon(key),
                            MctSelection.SelectionType.PERMISSION_DENY);
                } else {
                    // A category with no items shows a size of zero, but its time estimate is
                    // still formatted from the item size.
                    mctSelection = new MctSelection(key, getCategoryName(key), item.getCount(), 0,
                            item.getCount() > 0 ? item.getSize() : 0L,
                            sel, getCategoryIcon(key), formatTimeEstimate(item.getSize()));
                }
                selectionHashMap.put(key, mctSelection);
                mLog.d("AbstractSelectDynamicContentActivity",
                        "std added %s, selectionType=%s to hashMap", key,
                        selectionHashMap.get(key).getSelectionType().toString());
            } else {
                if (!checkTransferButton) {
                    disableCategory(key);
                }
            }
        }

        final boolean allowMessages = isSupportedBySource("messages.sync", sourceOs);
        if (allowMessages) {
            boolean smsTargetPermission = mPermissionManager.hasMessagesPermission();
            // The source permission for messages is read under the sms.sync key.
            if (!UiUtils.hasSourcePermission("sms.sync")) {

                smsTargetPermission = false;
                mLog.d("AbstractSelectDynamicContentActivity", "Final Source Message Permission = %b(%s)",
                        false, messageStatus);
            }
            if (smsTargetPermission && isOtgMode()) {
                OTGManager.getInstance(getApplicationContext(), mLog, null );
                if (OTGManager.isSourceMessagesDenied()) {
                    smsTargetPermission = false;
                }
            }
            if (!smsTargetPermission) {
                final MctSelection deniedSelection = new MctSelection(
                        "messages.sync", getCategoryName("messages.sync"), 0,
                        getCategoryIcon("messages.sync"),
                        MctSelection.SelectionType.PERMISSION_DENY);
                messagesChecked = false;
                if (!checkTransferButton) {
                    disableMessagesTransfer();
                }
                if (isSupportedBySource("messages.sync", sourceOs)) {
                    mPermissionHelper.updateDeniedSelection("messages.sync",
                            deniedSelection);
                    selectionHashMap.put("messages.sync", deniedSelection);
                    mLog.d("AbstractSelectDynamicContentActivity",
                            "no permission, added %s, selectionType=%s to hashMap",
                            "messages.sync", deniedSelection
                                    .getSelectionType().toString());
                }
            } else {
                // Same rule as the partial load: messages stay checked only with at least one
                // message and the flag already set. An unchecked result always deselects the
                // message keys, whatever checkTransferButton is.
                messagesChecked = (messagesTotal > 0) && allowMessages && messagesChecked;
                if (allowMessages) {
                    if (noAutoCheck) {
                        messagesChecked = false;
                    }
                    selectionHashMap.put("messages.sync", new MctSelection("messages.sync",
                                getCategoryName("messages.sync"), messagesTotal, 0, messagesTotal > 0 ? messagesSize : 0L,
                                messagesChecked, getCategoryIcon("messages.sync"), formatTimeEstimate(messagesSize)));
                    mLog.d("AbstractSelectDynamicContentActivity", "added %s, selectionType=%s to hashMap", 
                            "messages.sync", selectionHashMap.get("messages.sync").getSelectionType().toString());
                }
                if (!messagesChecked) {
                    disableMessagesTransfer();
                }
            }
        } else {
            if (!checkTransferButton) {
                disableMessagesTransfer();
            }
        }

        // Contacts need the target permission and the source permission. In OTG mode a source-side
        // denial also refuses them. A refusal clears contactsChecked.
        if (isSupportedBySource("contacts.sync", sourceOs)) {
            boolean sel = mPermissionManager.hasContactsPermission()
            && UiUtils.hasSourcePermission("contacts.sync");
            if (sel && isOtgMode()) {
                mLog.d("AbstractSelectDynamicContentActivity",
                        "OTG Contacts Permission review: target/inventory were allowed...");
                OTGManager.getInstance(getApplicationContext(), mLog, null );
                if (OTGManager.isSourceContactsDenied()) {
                    sel = false;
                    mLog.d("AbstractSelectDynamicContentActivity",
                            "OTG: Source Contacts final Permission were denied!!!");
                }
            }
            if (!sel) {
                contactsChecked = false;
                final MctSelection deniedSelection = new MctSelection(
                        "contacts.sync", getCategoryName("contacts.sync"), 0,
                        getCategoryIcon("contacts.sync"),
                        MctSelection.SelectionType.PERMISSION_DENY);
                if (!checkTransferButton) {
                    disableContactsTransfer();
                }
                mPermissionHelper.updateDeniedSelection("contacts.sync", deniedSelection);
                selectionHashMap.put("contacts.sync", deniedSelection);
                mLog.d("AbstractSelectDynamicContentActivity",
                        "std (contacts denied) added %s, selectionType=%s to hashMap",
                        "contacts.sync", deniedSelection.getSelectionType().toString());
            } else {
                // The flag carries the user's choice from the partial phase. For example, if
                // contacts were unchecked while scanning, the final row stays unchecked even with
                // 200 contacts. An unchecked result deselects only contacts.sync, while a refusal
                // above also deselects its non-transferable part.
                boolean checked = ((contactsTotal > 0) && contactsChecked);
                if (noAutoCheck) {
                    checked = false;
                }
                selectionHashMap.put("contacts.sync", new MctSelection(
                        "contacts.sync", getCategoryName("contacts.sync"),
                        contactsTotal, 0, contactSize, checked, getCategoryIcon("contacts.sync"),
                        formatTimeEstimate(contactSize)));
                mLog.d("AbstractSelectDynamicContentActivity",
                        "std added %s, selectionType=%s to hashMap",
                        "contacts.sync", selectionHashMap.get("contacts.sync").getSelectionType()
                                .toString());
                if (!checked) {
                    disableCategory("contacts.sync");
                }
            }
        }

        // The same rule as contacts, for call logs and callLogsChecked.
        if (isSupportedBySource("calllogs.sync", sourceOs)) {
            boolean sel = mPermissionManager.hasCallLogsPermission()
            && UiUtils.hasSourcePermission("calllogs.sync");
            if (sel && isOtgMode()) {
                mLog.d("AbstractSelectDynamicContentActivity",
                        "OTG Call Logs Permission review: target/inventory were allowed...");
                OTGManager.getInstance(getApplicationContext(), mLog, null );
                if (OTGManager.isSourceCallLogsDenied()) {
                    sel = false;
                    mLog.d("AbstractSelectDynamicContentActivity",
                            "OTG: Source Call Logs final Permission were denied!!!");
                }
            }
            if (!sel) {
                callLogsChecked = false;
                final MctSelection deniedSelection = new MctSelection(
                        "calllogs.sync", getCategoryName("calllogs.sync"), 0,
                        getCategoryIcon("calllogs.sync"),
                        MctSelection.SelectionType.PERMISSION_DENY);
                if (!checkTransferButton) {
                    disableCategory("calllogs.sync");
                }
                mPermissionHelper.updateDeniedSelection("calllogs.sync", deniedSelection);
                selectionHashMap.put("calllogs.sync", deniedSelection);
                mLog.d("AbstractSelectDynamicContentActivity",
                        "std (call logs denied) added %s, selectionType=%s to hashMap",
                        "calllogs.sync", deniedSelection.getSelectionType().toString());
            } else {
                boolean checked = ((callLogsTotal > 0) && callLogsChecked);
                if (noAutoCheck) {
                    checked = false;
                }
                MctSelection mctSelection = new MctSelection("calllogs.sync", getCategoryName("calllogs.sync"),
                            callLogsTotal, 0, callLogSize, checked, getCategoryIcon("calllogs.sync"),
                            formatTimeEstimate(callLogSize));
                selectionHashMap.put("calllogs.sync", mctSelection);
                mLog.d("AbstractSelectDynamicContentActivity", "std added %s, selectionType=%s to hashMap (count=%d, size=%d)",
                        "calllogs.sync", selectionHashMap.get("calllogs.sync").getSelectionType().toString(),
                        mctSelection.getCount(), mctSelection.getSize());
                if (!checked) {
                    disableCategory("calllogs.sync");
                }
            }
        }
        // media and other categories
        final int timeSpan = categorySpinner.getTimeSpan();
        setTimeSpan(timeSpan);
        for (TransferableCategory media : getCategories(timeSpan)) {
            if (isSupportedBySource(media.getName(), sourceOs)) {
                final MctSelection mctSelection;
                if (!UiUtils.hasSourcePermission(media.getName())) {
                    mctSelection = new MctSelection(media.getName(),
                            getCategoryName(media.getName()), 0, getCategoryIcon(media.getName()),
                            MctSelection.SelectionType.PERMISSION_DENY);
                } else {
                    boolean sel = (media.getCount() > 0);
                    if (noAutoCheck) {
                        sel = false;
                    }
                    mctSelection = new MctSelection(media.getName(), getCategoryName(media.getName()),
                            media.getCount(), media.getTransferredFiles(),
                            media.getSizeInBytes(), sel, getCategoryIcon(media.getName()),
                            formatTimeEstimate(media.getSizeInBytes()));
                }
                selectionHashMap.put(media.getName(), mctSelection);
                mLog.d("AbstractSelectDynamicContentActivity",
                        "media added %s, selectionType=%s to hashMap",
                        media.getName(), selectionHashMap
                                .get(media.getName()).getSelectionType()
                                .toString());

            } else {
                if (!checkTransferButton) {
                    disableCategory(media.getName());
                }
            }
        }
        mergeNonTransferable(selectionHashMap);

        final Collection<MctSelection> mctSelections = selectionHashMap.values();
        // Only iOS and Android sources have their denied rows passed to the permission helper
        // again.
        if (sourceOs == QRCode.Os.ios) {
            requestDeniedPermissions(mctSelections);
        } else if (sourceOs == QRCode.Os.android) {
            requestDeniedPermissions(mctSelections);
        }

        // The rows are added, sorted and attached on the UI thread. The list is given whichever
        // adapter the field holds when this runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (MctSelection selection : mctSelections) {
                    fillMissingSize(selection, 1024L);
                    rows.addItem(selection);
                }
                rows.sort(new MCTSelectionSortComparator());
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                showInitialState();
            }
        });

        if (checkTransferButton) {
            updateTransferState();
        }

        mLog.d("AbstractSelectDynamicContentActivity", "loadAdapterFinal() - end");
    }

    /**
     * Returns the localized title for the three non-transferable keys, and an empty string for
     * every other key.
     */
    private String getCategoryTitle(String key) {
        String value = "";
        if (key.equals("contacts.sync.nonTransferrable")) {
            value = getResources().getString(R.string.contacts_non_transferable);
        } else if (key.equals("videos.sync.nonTransferrable")) {
            value = getResources().getString(R.string.videos_non_transferable);
        } else if (key.equals("photos.sync.nonTransferrable")) {
            value = getResources().getString(R.string.photos_non_transferable);
        }
        return value;
    }

    /**
     * Lets the permission helper update every PERMISSION_DENY row, whatever its key.
     */
    private void requestDeniedPermissions(final Collection<MctSelection> mctSelections) {
        for (MctSelection selection : mctSelections) {
            if (selection.getSelectionType().equals(MctSelection.SelectionType.PERMISSION_DENY)) {
                mPermissionHelper.updateDeniedSelection(selection.getKey(), selection);
            }
        }
    }

    /**
     * Does nothing while a transfer is running or before an adapter exists. Otherwise the buttons
     * are enabled exactly when at least one row is checked, the spinner is enabled, and the
     * controls panel is refreshed.
     */
    private void enableTransferButton() {
        mLog.d("AbstractSelectDynamicContentActivity", "checkEnableTransferButton() - enter");
        if (!transferRunning.get()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        boolean anyChecked = adapter.getCheckedCount() > 0;
                        transferButton.setEnabled(anyChecked);
                        transferButton.setClickable(anyChecked);
                        if (secondaryButton != null) {
                            secondaryButton.setEnabled(anyChecked);
                        }
                        categorySpinner.setEnabled(true);
                        showInitialState();
                    }
                }
            });
        }
        mLog.d("AbstractSelectDynamicContentActivity", "checkEnableTransferButton() - end");
    }

    /**
     * Sends the source one key:flag pair per supported row, with 1 for checked and 0 for
     * unchecked. For example, checked photos and unchecked music give
     * "photos.sync:1;music.sync:0;". The call blocks until the service returns. Errors are logged,
     * and the result is only logged.
     */
    public final void requestUserInventory(final ArrayList<MctSelection> selectionList) {
        boolean retrieved = false;
        final long time = System.currentTimeMillis();
        try {
            StringBuilder userInventory = new StringBuilder();
            for (final MctSelection selection : selectionList) {
                if (isSupportedBySource(selection.getKey(), sourceOs)) {
                    userInventory.append(selection.getKey()).append(":");
                    userInventory.append(selection.isChecked() ? "1" : "0");
                    userInventory.append(";");
                }
            }
            serviceIdle = false;
            mLog.d(
                    "AbstractSelectDynamicContentActivity", "about to ask for userInventory=%s", userInventory.toString());
            try {
                if (mServiceInterface != null) {
                    mLog.d("AbstractSelectDynamicContentActivity",
                            "have mServiceInterface:  localVer=%s", mServiceInterface.getLocalVersion());
                    mServiceInterface.getItemsFromUserInventory(userInventory.toString(), 40000, null, 100000, true);
                    retrieved = mServiceInterface.isMediaRetrieved();
                }
            } catch (final Exception e) {
                mLog.e("AbstractSelectDynamicContentActivity", "ERROR: isMediaRetrieved()",
                        e);
            } finally {
                serviceIdle = true;
                mLog.d("AbstractSelectDynamicContentActivity",
                        "mServiceInterface.getItemsFromUserInventory(), retrieved=%b, time=%d", retrieved,
                        System.currentTimeMillis() - time);
            }
        } catch (final Exception e) {
            mLog.e("AbstractSelectDynamicContentActivity", "ERROR: SomeException()", e);
        }
    }

    /**
     * A transfer limit takes priority and shows the limit text. Without one, a positive
     * transferEstimate shows the time, ETA, count and size, and otherwise the controls panel is
     * hidden.
     */
    public final void showInitialState() {
        if (hasTransferLimit()) {
            showTransferLimitControls();
        } else {
            if (transferEstimate > 0) {
                showLimitedState();
            } else {
                showNoTransferState();
            }
        }
    }

    /**
     * Formats a byte count for display, as updateTransferLimit does for the limit.
     */
    abstract protected String formatSize(long size);

    abstract protected void addSelection(MctSelection es);

    final RestoreDetails createRestoreDetails() {
        return new RestoreDetails() {
        };
    }

    /**
     * Gives contacts, messages and call log rows that have no size 1024 bytes per item. For
     * example, 250 contacts become 256000 bytes. Other keys, and rows that already have a size,
     * are left alone.
     */
    protected static void fillMissingSize(MctSelection es, long avg) {
        if (es.getSize() == 0) {
            if (es.getKey().equals("contacts.sync")
                    || es.getKey().equals("messages.sync")
                    || es.getKey().equals("calllogs.sync")) {
                es.setSize(1024L * es.getCount());
            }
        }
    }

    protected final void showTransferLimitControls() {
        mLog.d("AbstractSelectDynamicContentActivity", "showTransferLimitControls()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlsPanel.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                transferLimitText.setVisibility(View.VISIBLE);
                etaText.setVisibility(View.GONE);
                countText.setVisibility(View.GONE);
                sizeText.setVisibility(View.GONE);
            }
        });
    }

    protected final void showNoTransferState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlsPanel.setVisibility(View.INVISIBLE);
                timeText.setVisibility(View.GONE);
                transferLimitText.setVisibility(View.GONE);
            }
        });
    }

    protected final void showLimitedState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlsPanel.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);
                transferLimitText.setVisibility(View.GONE);
                etaText.setVisibility(View.VISIBLE);
                countText.setVisibility(View.VISIBLE);
                sizeText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the list and spinner and shows the loading view. It also clears inventoryLoaded, which
     * keeps the button disabled in OTG mode until the inventory is marked loaded again.
     */
    protected final void showLoadingState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inventoryLoaded.set(false);
                listView.setVisibility(View.GONE);
                categorySpinner.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                controlsPanel.setVisibility(View.INVISIBLE);
                timeText.setVisibility(View.GONE);
                transferLimitText.setVisibility(View.GONE);
            }
        });
    }

    protected final void showWaitingState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transferButton.setEnabled(false);
                transferButton.setClickable(false);
            }
        });
    }

    protected void bindViews() {
        // R.bool.use_spinner decides useSpinner.
        summaryText = (TextView) findViewById(R.id.summary_text);
        detailText = (TextView) findViewById(R.id.detail_text);
        sizeText = (TextView) findViewById(R.id.size_text);
        useSpinner = getResources().getBoolean(R.bool.use_spinner);
        contentView = findViewById(R.id.content_view);
        controlsPanel = findViewById(R.id.controls_panel);
        timeText = (TextView) findViewById(R.id.time_text);
        transferLimitText = (TextView) findViewById(R.id.transfer_limit_text);
        countText = (TextView) findViewById(R.id.count_text);
        etaText = (TextView) findViewById(R.id.eta_text);
        headerText = (TextView) findViewById(R.id.header_text);
        subtitleText = (TextView) findViewById(R.id.subtitle_text);
        messageText = (TextView) findViewById(R.id.message_text);
        transferButton = (Button) findViewById(R.id.transfer_button);
        progressPanel = findViewById(R.id.progress_panel);
        // The transfer button pushes the checked state to the transfer before starting it, so with
        // auto-check off the user's picks are applied in time.
        transferButton.setHeight(1);
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initializeSelectedDataCategories();
                startTransfer();
            }
        });
        // The secondary button exists only when the R.bool.show_secondary_button resource enables
        // it, so every use checks it for null. Tapping it closes the screen.
        if (getResources().getBoolean(R.bool.show_secondary_button)) {
            secondaryButton = (Button) findViewById(R.id.secondary_button);
            if (secondaryButton != null) {
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setEnabled(false);
                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        }
        // The spinner starts hidden and disabled. A selection reloads the media counts for the new
        // time span, and enableTransferButton enables it again.
        categorySpinner = (TransferContentSpinner) findViewById(R.id.category_spinner);
        categorySpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view, int position,
                            long id) {
                        updateAdapter();
                    }

                    @Override
                    public void onNothingSelected(
                            AdapterView<?> parent) {
                    }
                });
        categorySpinner.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.selection_list);
        loadingView = findViewById(R.id.loading_view);
        loadingView.setVisibility(View.GONE);
        // The button stays off until a load finds a checked row. The final showLoadingState is
        // posted to the UI thread.
        transferButton.setEnabled(false);
        transferButton.setClickable(false);
        categorySpinner.setEnabled(false);
        showLoadingState();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean created = false;
        // The transfer item exists only when the action bar item resource is on. Otherwise false
        // is returned and no menu is shown.
        if (useActionBarItem ) {
            getMenuInflater().inflate(R.menu.content_selection, menu);
            created = super.onCreateOptionsMenu(menu);
        }
        return created;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isPrepared = true;
        // Returning transferMenuEnabled keeps the menu from being shown while the transfer is
        // disabled.
        final MenuItem menuItem = menu.findItem(R.id.action_transfer);
        if (menuItem != null) {
            menuItem.setEnabled(transferMenuEnabled);
            isPrepared = transferMenuEnabled;
        }
        return isPrepared;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        // Any menu item starts the transfer directly, without the initializeSelectedDataCategories
        // step the button click runs first.
        if (useActionBarItem) {
            mLog.d("AbstractSelectDynamicContentActivity", "About to handleTransfer() from mUseActionBarItem selected!");
            startTransfer();
            selected = true;
        }
        return selected;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean executeSuper = true;
        switch (requestCode) {
        // Request code 53271: an OK result starts the transfer, and the superclass never sees this
        // result.
        case 53271:
            if (resultCode == RESULT_OK) {
                mLog.d("AbstractSelectDynamicContentActivity",
                        "About to handleTransfer() after REQUEST_CODE_START_TRANSFER OKed!");
                startTransfer();
            }
            executeSuper = false;
            break;
        // This is the result of the default messaging app question started in startTransfer. OK
        // continues the transfer. Any other result unchecks messages, clears messagesChecked and
        // updates the button through the item listener, and shows a toast, so the next transfer
        // goes on without messages. The superclass still receives this result.
        case 49199:
            if (resultCode == RESULT_OK) {
                doTransfer();
            } else if (adapter != null) {
                MctSelection messages = adapter.getSelection("messages.sync");
                if (messages != null) {
                    messages.setChecked(false);
                    getItemListener().onItemChecked(messages);
                    adapter.notifyDataSetChanged();
                    mToastFactory.makeText(
                            getString(R.string.messages_left_out,
                                    getString(R.string.default_messaging_app_name)),
                                    Toast.LENGTH_LONG).show();
                }
            }
            break;
        default:
            break;
        }
        if (executeSuper) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    final void startTransfer() {
        // Does nothing until initialized. Each earlier step that needs the user returns at once
        // and later calls back into this method or into doTransfer.
        if (initialized) {
            mLog.d("AbstractSelectDynamicContentActivity", "handleTransfer() mIsInitialized - watch out!");
            // The non-transferable dialog is shown at most once, and only when contacts are
            // checked. Its OK button calls this method again, which then skips the dialog.
            if ((hasNonTransferable) && (!nonTransferDialogShown) && (contactsChecked)) {
                String message = getString(R.string.non_transferable_message);
                String title = getString(R.string.non_transferable_title);
                nonTransferDialogShown = true;
                DialogDetails dd = new DialogDetails(this,
                        DialogDetails.MessageType.ERROR, message, title,
                        getResources().getString(R.string.ok), null);
                dd.setListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startTransfer();
                    }
                });
                DialogFactory.createDialog(dd).show();
                return;
            }
            // When messages are checked and this app must become the default messaging app, a
            // question screen is opened with the message count, and onActivityResult continues the
            // flow. If the default cannot be requested, the transfer goes ahead without asking.
            if ((isSupportedBySource("messages.sync", sourceOs))
                    && needsDefaultSms(messagesChecked)) {
                if (mDefaultMessagingAppUtils.canRequestDefault()) {
                    Intent intent = new Intent(this, SetDefaultMessagingAppQuestionActivity.class);
                    MctSelection messagesItem = adapter.getSelection("messages.sync");
                    if (messagesItem != null) {
                        intent.putExtra("messages_count", messagesItem.getCount());
                    }
                    startActivityForResult(intent, 49199);
                    return;
                }
            }
            doTransfer();
        }
    }

    protected void updateTransferLimit() {
        // The limit arrives in megabytes and is stored in bytes. For example, 500 MB becomes 500 ×
        // 1048576 = 524288000 bytes, formatted by the subclass for display.
        transferLimit = getTransferLimitMb();
        mLog.d("AbstractSelectDynamicContentActivity", "Transfer limit is " + String.valueOf(transferLimit) + " MB");
        transferLimit *= (1024 * 1024);
        transferLimitText.setText(formatSize(transferLimit));
    }

    /**
     * An unrestricted target always gets true. Otherwise at least one row must be checked and some
     * space must be available, and with a positive limit the transfer size must not exceed it. For
     * example, with a 500 MB limit, 600 MB is refused and exactly 500 MB is allowed.
     */
    public final boolean isTransferAllowed(long totalAvailable, long transferSize) {
        boolean allowAction = false;
        if (isUnrestrictedTarget()) {
            allowAction = true;
        } else {
            int numSelected = adapter.getCheckedCount();
            mLog.d("AbstractSelectDynamicContentActivity", "allowTransfer(): remainingSpace=%d, sizeInBytes=%d, checkedCount=%d", totalAvailable,
                    transferSize, numSelected);
            allowAction = (numSelected > 0) && (totalAvailable > 0);
            mLog.d("AbstractSelectDynamicContentActivity", "allowTransfer(): result1=%b", allowAction);
            if (allowAction && (transferLimit > 0)) {
                allowAction = transferSize <= transferLimit;
                mLog.d("AbstractSelectDynamicContentActivity", "allowTransfer(): result2=%b", allowAction);
            }
            mLog.d("AbstractSelectDynamicContentActivity", "allowTransfer(): return result=%b", allowAction);
        }
        return allowAction;
    }

    abstract protected String formatTimeEstimate(long sizeInBytes);

    /**
     * Asks only when messages are selected. The debug property force.need.to.be.default.sms.app is
     * passed through to the check.
     */
    protected boolean needsDefaultSms(boolean filter) {
        boolean yes = false;
        if (filter) {
            boolean force = mDebugProperties.getBoolean("force.need.to.be.default.sms.app", false);
            yes = mDefaultMessagingAppUtils.needsToBeDefault(force);
        }
        return yes;
    }

    /**
     * Deselects every key that makes up messages and clears messagesChecked, so startTransfer will
     * not ask about the default messaging app.
     */
    final void disableMessagesTransfer() {
        mMobileContentTransfer.setCategorySelected("messages.sync", false, 0);
        mMobileContentTransfer.setCategorySelected("sms.sync", false, 0);
        mMobileContentTransfer.setCategorySelected("mms.sync", false, 0);
        mMobileContentTransfer.setCategorySelected("mms.sync.attachments", false, 0);
        messagesChecked = false;
    }

    /**
     * Deselects contacts and their non-transferable part. It leaves contactsChecked as it is.
     */
    final void disableContactsTransfer() {
        mMobileContentTransfer.setCategorySelected("contacts.sync", false, 0);
        mMobileContentTransfer.setCategorySelected("contacts.sync.nonTransferrable", false, 0);
    }

    protected void disableCategory(String category) {
        mMobileContentTransfer.setCategorySelected(category, false, 0);
    }

    /**
     * Media categories with their counts and sizes for a time span. Both updateAdapter and
     * loadFinalAdapter call setTimeSpan first with the same value.
     */
    abstract protected List<TransferableCategory> getCategories(int timeSpan);

    abstract protected void setTimeSpan(int timeSpan);

    /**
     * Gates non-transferable rows in both load paths.
     */
    abstract protected boolean supportsNonTransferable();

    abstract protected int getTransferLimitMb();

    /**
     * The final inventory, keyed by category, read by loadFinalAdapter.
     */
    abstract protected Map<String, Item> getInventoryItems();

    abstract protected boolean hasTransferLimit();

    /**
     * The final step of startTransfer, after any dialog or default messaging app question.
     */
    abstract protected void doTransfer();

    /**
     * Decides whether each load starts from the placeholder rows of createDefaultSelections or
     * from an empty map.
     */
    abstract protected boolean shouldIncludeDefaults();

    @Override
    protected final Object getScreenTag() {
        return "MCT_SelectContent";
    }

    /**
     * Orders selections by the position of their key in the configured category list.
     */
    private class MCTSelectionSortComparator implements Comparator<MctSelection> {
        @Override
        public int compare(MctSelection first, MctSelection second) {
            // A key that is not in categoryKeys gets index -1, so it sorts ahead of every
            // configured key. All other keys follow their order in the R.array.category_order
            // resource array.
            return Integer.compare(categoryKeys.indexOf(first.getKey()), categoryKeys.indexOf(second.getKey()));
        }
    }
}
