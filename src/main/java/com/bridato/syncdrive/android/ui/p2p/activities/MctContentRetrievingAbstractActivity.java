/*
 * Base for the screens that gather the source phone's inventory and hand the chosen categories to
 * the transfer engine. startRetrieval runs the inventory on a new thread, through the OTG manager
 * when a cable was attached at the first mode check and through the engine otherwise;
 * retrieveInventory blocks on that future for the result. runNetworkTransfer waits for the UI
 * thread's queue, then runs transfer and restore. One progress dialog, built on first use, shows
 * the status text. A self-reposting runnable samples the speed each second, and an exit broadcast
 * closes the screen.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.RoutersList;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.p2p.PermissionHelper;
import com.bridato.syncdrive.android.ui.p2p.PermissionManager;
import com.minonia.mct.sdk.MctListener;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.ui.adapters.MctSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * Base of the screens that take the source's inventory through the engine, over Wi-Fi or an OTG
 * cable, and hand the chosen categories to the network transfer.
 */
public abstract class MctContentRetrievingAbstractActivity extends ContentTransferBaseActivity
        implements MctListener {

    /**
     * Keys counted as messages: the combined key, its SMS and MMS parts and the MMS attachments.
     */
    private static final List<String> MESSAGES = Arrays.asList("messages.sync", "sms.sync", "mms.sync",
            "mms.sync.attachments");
    /**
     * Keys isExcludedKey drops when restricted transfer is configured or the user may not use SMS.
     */
    private static final List<String> RESTRICTED = Arrays.asList("messages.sync", "calllogs.sync",
            "settings.sync");
    /**
     * Keys isSupportedBySource rejects when the source is an iPhone.
     */
    private static final List<String> NOT_ON_IOS = Arrays.asList("music.sync", "document.sync",
            "settings.sync", "application_shortcuts.sync");

    @Inject
    protected ApiConfigManager mApiConfigManager;
    @Inject
    protected RoutersList mRoutersList;
    @Inject
    protected PermissionManager mPermissionManager;
    @Inject
    protected TransferServiceRemoteInterface mServiceInterface;
    /**
     * Built in onCreate from the injected permission manager.
     */
    protected PermissionHelper mPermissionHelper;
    protected boolean messagesChecked;
    protected boolean contactsChecked;
    protected boolean callLogsChecked;
    protected String sourceIpAddress;
    /** The status text (string id) shown last. */
    protected int transferState;
    /**
     * Inventory task from startRetrieval; retrieveInventory blocks on it.
     */
    protected Future<Boolean> transferHandle;
    /**
     * Both cleared by clearPendingState.
     */
    protected boolean otgAutoTransfer;
    protected Dialog pendingMediaWarning;
    private ProgressDialog progressDialog;
    /**
     * Null until isOtgMode first runs. From then on it holds that answer for the screen's life,
     * and iosOtgMode is filled at the same moment.
     */
    private Boolean otgMode;
    private boolean iosOtgMode;
    /**
     * Created while the activity is built on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Calls updateTransferSpeed, then reposts itself a second later. One post from resumeTransfer
     * therefore keeps it sampling until onPause removes it.
     */
    private final Runnable speedSampler = new Runnable() {
        @Override
        public void run() {
            updateTransferSpeed();
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Closes this screen when ClientExitActivity broadcasts that the app is done.
     */
    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Reached through prepareInventory.
     */
    protected abstract void onInventoryChanged();

    /**
     * Called by abortTransfer after the engine is cancelled.
     */
    protected abstract void resetTransfer();

    /**
     * Used by setupLayout as the action bar subtitle; null leaves the subtitle untouched.
     */
    protected abstract String getSourceTitle();

    /**
     * Called on the main thread by the speed sampler, once a second while resumed.
     */
    protected abstract void updateTransferSpeed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate fills the @Inject fields, so mPermissionManager is set only after it; a
        // helper built earlier would get null.
        super.onCreate(savedInstanceState);
        mPermissionHelper = new PermissionHelper(this, mPermissionManager);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the sampler chain; resumeTransfer must be called again to restart it.
        handler.removeCallbacks(speedSampler);
    }

    @Override
    protected void onDestroy() {
        // Requires registerReceivers to have run, since unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(exitReceiver);
        // Closes a status dialog still showing so it does not outlive the window.
        dismissProgress();
        super.onDestroy();
    }

    private OTGManager otg() {
        // Looked up on each call rather than kept in a field.
        return OTGManager.getInstance(getApplicationContext(), mLog, null);
    }

    /** The screen's mode is the cable's at its start: a removed device leaves it as it was. */
    protected final boolean isOtgMode() {
        // Evaluated once; the iOS check runs only when a device is attached at that moment.
        if (otgMode == null) {
            otgMode = otg().getAttachedDevice() != null;
            iosOtgMode = otgMode && otg().isIosDevice();
        }
        return otgMode;
    }

    protected final boolean isIosOtgMode() {
        // isOtgMode runs first, so iosOtgMode is filled before it is read.
        return isOtgMode() && iosOtgMode;
    }

    /** A target without limits: no size limit and no assumed source OS (a setting). */
    protected final boolean isUnrestrictedTarget() {
        // False when the setting was never written.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("unrestricted_target", false);
    }

    /** A target whose user may not have messages: messages, call logs and settings stay out. */
    protected final boolean isRestrictedTarget() {
        // Asks the platform whether the current user carries the no-SMS restriction.
        return ((UserManager) getSystemService(USER_SERVICE)).hasUserRestriction(UserManager.DISALLOW_SMS);
    }

    protected final void setupScreen() {
        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected final void setupLayout() {
        // Sets a subtitle only when there is a title and the theme provides an action bar.
        if (getSourceTitle() != null && getActionBar() != null) {
            getActionBar().setSubtitle(getSourceTitle());
        }
    }

    protected final void setTitleRes(int titleId) {
        setTitle(titleId);
    }

    protected final void registerReceivers() {
        // The action matches the one ClientExitActivity sends, which is how exitReceiver hears it.
        registerReceiver(exitReceiver, new IntentFilter("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"));
    }

    protected final void loadPreferences() {
        // Debug logging stays on unless the setting turns it off.
        mLog.setDebugEnabled(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debug_log", true));
    }

    /** Records how the content comes: over Wi-Fi, an Android phone's cable or an iPhone's. */
    protected final void setupDeviceMode() {
        // The iOS check comes first because a cabled iPhone is also OTG mode: a cabled iPhone
        // gives ios_otg, a cabled Android phone otg, and no cable wifi.
        String method = isIosOtgMode() ? "ios_otg" : isOtgMode() ? "otg" : "wifi";
        // The same value goes to the transfer_options preferences and to the data collection
        // session.
        setTransferOption("transfer_method", method);
        mDataCollectionWrapper.getDataCollection().getSession().put("transfer_method", method);
    }

    protected final String getTransferOption(String key) {
        // Null when the key was never set.
        return getSharedPreferences("transfer_options", MODE_PRIVATE).getString(key, null);
    }

    protected final void setTransferOption(String key, String value) {
        // apply writes to disk in the background, but getTransferOption sees the value at once.
        getSharedPreferences("transfer_options", MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** The Wi-Fi network's name, or null when it is not known. */
    protected final String getCurrentSsid() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // A name reported in quotes comes back without them, e.g. "Home" becomes Home. No
        // connection info, or the platform's unknown-network placeholder, gives null.
        String ssid = wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getSSID() : null;
        return ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID) ? null : ssid.replace("\"", "");
    }

    /** Samples the transfer speed each second while the screen is shown. */
    protected final void resumeTransfer() {
        // Takes the first sample at once; the sampler then reposts itself.
        handler.post(speedSampler);
    }

    protected final void trackScreen(String name) {
        // Records the given screen name with the action shown.
        mDataCollectionWrapper.getDataCollection().getUserActions().addAction(name, "shown");
    }

    /** A cable pulled while the screen was away counts as a removal. */
    protected final void refreshDeviceState() {
        // Runs only in a screen that started in OTG mode. If the manager is still active but no
        // device is attached, it calls deviceRemoved with null arguments.
        if (isOtgMode() && otg().isActive() && otg().getAttachedDevice() == null) {
            deviceRemoved(null, null);
        }
    }

    /** Takes the inventory on its own thread; retrieveInventory waits for it. */
    protected final Future<Boolean> startRetrieval() {
        // Starts a new thread on each call; the mode check inside uses the cached answer.
        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return isOtgMode() ? otg().retrieveInventory() : mMobileContentTransfer.retrieveInventory();
            }
        });
        new Thread(task).start();
        return task;
    }

    protected final boolean retrieveInventory() {
        try {
            // Blocks the calling thread until the task finishes; transferHandle must hold the task
            // from startRetrieval. An interruption or an exception in the task is logged and
            // returned as false.
            return transferHandle.get();
        } catch (Exception e) {
            mLog.e("MctContentRetrievingAbstractActivity", "inventory failed", e);
            return false;
        }
    }

    protected final void cancelRetrieval() {
        mMobileContentTransfer.cancel();
    }

    protected final void abortTransfer() {
        // Cancels the engine before the subclass resets its own state.
        cancelRetrieval();
        resetTransfer();
    }

    /**
     * Fetches the chosen categories; when all arrived, restores them. The screen selects the
     * categories on its thread after starting this task, so it first waits for that thread.
     */
    protected final void runNetworkTransfer() {
        // If this method is itself on the UI thread, runOnUiThread runs the empty task at once and
        // get returns immediately.
        FutureTask<Void> selected = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        runOnUiThread(selected);
        try {
            selected.get();
        } catch (Exception e) {
            // An interrupted or failed wait skips both transfer and restore.
            return;
        }
        // What arrived is restored, after a stopped transfer too (the stopped summary shows it).
        mMobileContentTransfer.transfer();
        // restore starts only after transfer returns, on the same thread.
        mMobileContentTransfer.restore();
    }

    /** The source's content cannot be had: forget the peer. */
    protected final void markContentUnavailable() {
        mMobileContentTransfer.reset();
    }

    protected final void prepareInventory() {
        onInventoryChanged();
    }

    protected final void onPartialInventoryStarted() {
        // The progress dialog closes before the partial list is shown.
        dismissProgress();
        showContent();
    }

    protected final void reloadInventory() {
        showContent();
        // Rebuilds the options menu so its items follow the reloaded inventory.
        invalidateOptionsMenu();
    }

    private void showContent() {
        // Posted to the UI thread so callers on any thread may use it; the layout must contain
        // these three views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading_view).setVisibility(View.GONE);
                findViewById(R.id.selection_list).setVisibility(View.VISIBLE);
                findViewById(R.id.category_spinner).setVisibility(View.VISIBLE);
            }
        });
    }

    protected final void clearPendingState() {
        // Turns off the automatic OTG transfer and forgets any pending media warning.
        otgAutoTransfer = false;
        pendingMediaWarning = null;
    }

    protected final void setStatus(int textId) {
        // Kept so restoreState can show the same text again.
        transferState = textId;
        showStatus(getString(textId));
    }

    protected final void showStatus(String text) {
        if (progressDialog == null) {
            // One dialog is built and reused, and Back cannot dismiss it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /** Shows the state's text again while the status is up. */
    protected final void applyTransferState(int textId) {
        // Zero means no state was set. A hidden dialog is left hidden, so this never reopens it.
        if (textId != 0 && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(getString(textId));
        }
    }

    protected final void restoreState() {
        // Does nothing before the first setStatus, since transferState starts at 0.
        applyTransferState(transferState);
    }

    protected final void dismissProgress() {
        // Does nothing when no dialog was built or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected final void showMessageDialog(String title, String message, final boolean closeScreen) {
        // A null negative text gives a dialog with only OK.
        DialogDetails details = new DialogDetails(this, DialogDetails.MessageType.ERROR, title, message,
                getString(R.string.ok), null);
        // A closing dialog cannot be cancelled, so the screen closes only through OK; otherwise OK
        // or Back just closes the dialog.
        details.setCancelable(!closeScreen);
        details.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (closeScreen) {
                    finish();
                }
            }
        });
        // createDialog is static, reached here through the injected instance.
        mDialogFactory.createDialog(details).show();
    }

    protected final boolean isMessagesCategory(String category) {
        return MESSAGES.contains(category);
    }

    protected final boolean isMediaCategory(String category) {
        // Membership comes from the transfer service's MEDIA list.
        return TransferService.MEDIA.contains(category);
    }

    protected final boolean isNonTransferable(String category) {
        // Suffix check: any key ending in .nonTransferrable, spelled that way, counts.
        return category.endsWith(".nonTransferrable");
    }

    /** Categories a restricted transfer leaves out. */
    protected final boolean isExcludedKey(String category) {
        // For example, contacts.sync is never excluded, while calllogs.sync is excluded when
        // restricted transfer is enabled or the user may not use SMS.
        return RESTRICTED.contains(category) && (mApiConfigManager.isRestrictedTransferEnabled() || isRestrictedTarget());
    }

    /** An iPhone has no music, documents, settings or app shortcuts to give. */
    protected final boolean isSupportedBySource(String category, QRCode.Os os) {
        // Any OS other than ios, null included, supports every category.
        return os != QRCode.Os.ios || !NOT_ON_IOS.contains(category);
    }

    protected final ArrayList<MctSelection> filterSupported(List<MctSelection> selections, QRCode.Os os) {
        // Returns a new list in the input's order and leaves the input unchanged.
        ArrayList<MctSelection> supported = new ArrayList<MctSelection>();
        for (MctSelection selection : selections) {
            if (isSupportedBySource(selection.getKey(), os)) {
                supported.add(selection);
            }
        }
        return supported;
    }

    protected final String getCategoryName(String category) {
        // Non-transferable keys all share one label. Other keys go through getCategoryDisplayName,
        // which maps sms.sync and mms.sync to the messages name and falls back to the key itself.
        return isNonTransferable(category) ? getString(R.string.selection_non_transferable)
                : getCategoryDisplayName(category);
    }
}
