/*
 * Drives the receiving side of a content transfer. onCreate creates the per-device folder, warns
 * about low battery in OTG mode when needed, and then calls createAdapter. createAdapter starts a
 * thread that pairs an OTG device if needed, retrieves the source inventory, and hands the outcome
 * to handleInventoryResult. The user may press transfer (doTransfer) before or after the inventory
 * arrives, so transferRunning, inventoryLoaded and mTransferClaimed together decide which thread
 * calls updateTransferState. updateTransferState checks storage space, gives the checked
 * categories to mMobileContentTransfer, starts the network task and launches
 * ClientInProgressActivity. deviceRemoved sets flags that the retrieval thread checks so it can
 * finish the activity early.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectDynamicContentActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.p2p.DataCollectionPopulator;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.ContentSelectionAdapter;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.DataStorage;
import com.minonia.storage.factory.FileFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class ClientDynamicInventorySelectionActivity
        extends AbstractSelectDynamicContentActivity {

    /**
     * Set when retrieval begins, or at once in iOS-OTG mode, and reset by createAdapter.
     * deviceRemoved reads it to choose between stopping OTG and aborting the transfer, or just
     * cancelling retrieval.
     */
    AtomicBoolean mInventoryStarted = new AtomicBoolean(false);
    /**
     * Held by the retrieval thread until it has listed the inventory, then taken by whichever of it
     * and doTransfer's thread starts the transfer. A refused transfer lets go of it again.
     */
    AtomicBoolean mTransferClaimed = new AtomicBoolean(false);

    /**
     * Set by deviceRemoved outside iOS-OTG mode. The retrieval thread checks it before pairing,
     * after a failed pairing and before retrieval, and finishes the activity instead of going on.
     */
    boolean mDeviceRemovedAndroid = false;

    /**
     * Set by deviceRemoved in iOS-OTG mode, and only while the inventory is not yet loaded. It
     * makes a failed retrieval show the device-disconnected texts instead of the backup-failed
     * ones.
     */
    boolean mDeviceRemovedIos = false;

    @Inject
    DataStorage mDataStorage;

    @Inject
    FileFactory mFileFactory;

    /**
     * Folder name from MctUtils for this device. The folder is created under the storage path, and
     * the name is inserted into both pairing messages.
     */
    String mTransferFolderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
        setTitleRes(R.string.content_selection_title);
        registerReceivers();
        mTransferFolderName = MctUtils.getDeviceFolderName(getApplicationContext());
        // Creates storage path + "/" + folder name, including missing parents. The mkdirs result
        // is not checked, so an already existing folder does not stop onCreate.
        mFileFactory.create(mDataStorage
                .getStoragePath("ClientDynamicInventorySelectionActivity")
                + "/" + mTransferFolderName).mkdirs();
        loadPreferences();
        setupDeviceMode();
        // Only OTG mode can delay createAdapter. There, when the battery is not charging and its
        // fraction is under the threshold, the user must press OK first. Every other path calls
        // createAdapter straight away.
        if (isOtgMode()) {
            // isOtgMode() is true inside this branch, so the threshold comes from
            // battery_low_threshold_otg.
            int batteryLowThreshold = isOtgMode() ? getResources().getInteger(
                    R.integer.battery_low_threshold_otg) : getResources().getInteger(
                    R.integer.battery_low_threshold);
            Intent batteryStatus = MCTBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status != BatteryManager.BATTERY_STATUS_CHARGING) {
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Battery fraction is level divided by scale; for example, level 15 with scale
                    // 100 gives 0.15.
                    float batteryPct = level / (float) scale;
                // The threshold is a percentage, so it is divided by 100. With a threshold of 20,
                // a fraction of 0.15 is below 0.20 and shows the warning, while 0.25 goes straight
                // to createAdapter.
                if (batteryPct < (float) batteryLowThreshold / 100f) {
                    // battery is below the threshold, warn before continuing
                    final String title = getString(R.string.battery_low_title);
                    final String message = getString(R.string.battery_low_message, "" + batteryLowThreshold);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLog.d("ClientDynamicInventorySelectionActivity",
                                    "showLowBatteryMessageOtg - TARGET");
                            DialogDetails dialog = new DialogDetails(
                                    ClientDynamicInventorySelectionActivity.this,
                                    DialogDetails.MessageType.INFORMATION, title, message,
                                    getString(R.string.ok), null);
                            // The dialog cannot be cancelled, so pressing OK is the only way to
                            // reach createAdapter and start the inventory load.
                            dialog.setCancelable(false);
                            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // create the adapter and continue as
                                    // normal
                                    mLog.d("ClientDynamicInventorySelectionActivity",
                                            "ActivityTracer : OTG_PAIRING BATTERY LOW WARNING status: OK Clicked");
                                    createAdapter();
                                }
                            });
                            mDialogFactory.createDialog(dialog).show();
                        }
                    });
                } else {
                    createAdapter();
                }
            } else {
                createAdapter();
            }
        } else {
            createAdapter();
        }

    }

    @Override
    protected final void onInventoryChanged() {
    }

    @Override
    public final void onDataReady() {
    }

    @Override
    public final void onProgress(int percentComplete) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sets up the Mct singleton for this device as the receiver: current SSID, data collector,
        // source off, target on, role "target", and this activity as its listener.
        Mct.getInstance().setSsid(getCurrentSsid());
        Mct.getInstance().setDataCollector(DataCollectorHandler.getInstance());

        Mct.getInstance().setSourceEnabled(false);
        Mct.getInstance().setTargetEnabled(true);
        Mct.getInstance().setDeviceRole("target");
        Mct.getInstance().setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the activity comes to the front it resumes the transfer, records the screen
        // view and refreshes the device state.
        resumeTransfer();
        trackScreen("TargetPhoneTransferOptions");
        refreshDeviceState();
    }

    @Override
    public void sourceModeStarted() {

    }

    @Override
    public void sourceModeStopped() {

    }

    @Override
    public void deviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice) {
        // Only logs the attached device name; pairing is handled by the retrieval thread in
        // createAdapter.
        mLog.d(getScreenTag()
                        .toString(), "ActivityTracer : %s OTG deviceAdded %s", "ClientDynamicInventorySelectionActivity",
                usbDevice.getDeviceName());
    }

    @Override
    public void deviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice) {
        mLog.d(getScreenTag()
                .toString(), "ActivityTracer : %s OTG deviceRemoved", "ClientDynamicInventorySelectionActivity");
        // In iOS-OTG mode a removal is only recorded while retrieval is still running; after
        // inventoryLoaded it is just logged. In other modes every removal sets the flag.
        if (isIosOtgMode()) {
            mLog.d(getScreenTag()
                        .toString(), "ActivityTracer : %s OTG deviceRemoved : ios process",
                    "ClientDynamicInventorySelectionActivity");
            if (inventoryLoaded.get()) {
                mLog.d(getScreenTag()
                            .toString(), "ActivityTracer : %s OTG deviceRemoved : ios FullContentRetrieved",
                        "ClientDynamicInventorySelectionActivity");
            } else {
                mLog.d(getScreenTag()
                            .toString(), "ActivityTracer : %s OTG deviceRemoved : ios RetrievingContent",
                        "ClientDynamicInventorySelectionActivity");
                mDeviceRemovedIos = true;
            }

        } else {
            mLog.d(getScreenTag()
                        .toString(), "ActivityTracer : %s OTG deviceRemoved : android process",
                    "ClientDynamicInventorySelectionActivity");
            mDeviceRemovedAndroid = true;
            // If retrieval had already started, the OTG manager is stopped and the transfer
            // aborted; before that point only the retrieval is cancelled.
            if (mInventoryStarted.get()) {
                OTGManager.getInstance().stop();
                abortTransfer();
            } else {
                cancelRetrieval();
            }
        }
    }

    @Override
    protected final void updateTransferLimit() {
        super.updateTransferLimit();
        // Only a positive limit from the base class is rechecked. A null SSID keeps the limit, a
        // non-whitelisted SSID drops it to 0, and a whitelisted SSID keeps it.
        if (transferLimit > 0) {
            //check ssid
            String ssid = getCurrentSsid();
            if (ssid == null) {
                mLog.d("ClientDynamicInventorySelectionActivity",
                        "SSID IS NULL, cannot determine transfer limit!");
            } else if (!mRoutersList.isWhitelisted(ssid)) {
                transferLimit = 0L;
                mLog.d("ClientDynamicInventorySelectionActivity",
                        "SSID=" + ssid + " is NOT in the whitelist, transfer has no limit!");
            } else {
                mLog.d("ClientDynamicInventorySelectionActivity",
                        "SSID=" + ssid + " IS in the whitelist applying limit=" + transferLimit);
            }
        }
    }

    @Override
    protected final int getUpdateCode() {
        return 10;
    }

    /**
     * Resets the flags before each retrieval. Setting mTransferClaimed to true keeps doTransfer's
     * thread from starting the transfer until handleInventoryResult releases the claim.
     * useCountEstimate is true only in iOS-OTG mode.
     */
    final void createAdapter() {
        transferRunning.set(false);
        mInventoryStarted.set(false);
        mTransferClaimed.set(true);
        useCountEstimate = isIosOtgMode();

        if (useCountEstimate) {
            mLog.d("ClientDynamicInventorySelectionActivity", "iOS-OTG MODE IS ACTIVE");
        } else if (isOtgMode()) {
            mLog.d("ClientDynamicInventorySelectionActivity", "OTG MODE IS ACTIVE");
        } else {
            mLog.d("ClientDynamicInventorySelectionActivity", "WIFI MODE IS ACTIVE");
        }

        // Pairing and retrieval run on this new thread; every UI change inside it goes through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // iOS-OTG mode skips pairing and marks retrieval as started at once.
                if (useCountEstimate) {
                    // immediately flag as started
                    mInventoryStarted.set(true);

                } else {
                    // Check OTG_PAIRING only if we are in OTG mode
                    if (isOtgMode()) {
                        final OTGManager otgManager = OTGManager.getInstance(
                                getApplicationContext(), mLog, null);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setStatus(R.string.pairing_device);
                            }
                        });
                        // check if device pairing is successful
                        if (otgManager.getConnectedDevice() == null) {
                            // cancelled then finish
                            if (mDeviceRemovedAndroid) {
                                mLog.d(
                                        "ClientDynamicInventorySelectionActivity",
                                        "LATE DEVICE REMOVED finish1");
                                finish();
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showStatus(getString(R.string.pairing_allow_access, mTransferFolderName));
                                }
                            });
                            // When pairDevice() returns false, the thread either finishes (device
                            // removed) or records status "301" and shows the pairing-failed
                            // dialog, then returns without retrieving the inventory.
                            if (otgManager.pairDevice()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                    }
                                });
                            } else {
                                // cancelled then finish
                                if (mDeviceRemovedAndroid) {
                                    mLog.d(
                                            "ClientDynamicInventorySelectionActivity",
                                            "LATE DEVICE REMOVED finish2");
                                    finish();
                                    return;
                                }

                                mLog.d("ClientDynamicInventorySelectionActivity",
                                        "OTG_PAIRING FAILED attempt - launching alert:");
                                final String title = getString(R.string.pairing_failed_title);
                                final String message = getString(R.string.pairing_failed_message, mTransferFolderName);

                                // Status "301" is recorded both for a failed OTG pairing and for a
                                // failed iOS-OTG retrieval below.
                                mDataCollectionWrapper.getDataCollection().getResult()
                                        .put("status", "301");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                        showMessageDialog(title, message, true);
                                    }
                                });
                                return;
                            }
                        }

                    }
                }

                 // cancelled then finish
                 if (mDeviceRemovedAndroid) {
                    // This last removal check covers a device removed during pairing. Without it,
                    // retrieval would start on a device that is gone.
                    mLog.d("ClientDynamicInventorySelectionActivity",
                            "LATE DEVICE REMOVED finish3");
                    finish();

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setStatus(R.string.reading_content);
                        }
                    });

                    mLog.d("ClientDynamicInventorySelectionActivity", "STARTING INVENTORY RETRIEVAL");
                    // Set before startRetrieval, so a removal from here on stops OTG and aborts
                    // instead of cancelling retrieval.
                    mInventoryStarted.set(true);

                    // retrieve the device inventory i.e. full list of contents on the client
                    // device
                    transferHandle = startRetrieval();
                    // retrieveInventory() runs on this thread, and its boolean result becomes
                    // inventoryLoaded. doTransfer reads that flag to decide whether to try the
                    // claim.
                    inventoryLoaded.set(retrieveInventory());
                    mLog.d("ClientDynamicInventorySelectionActivity",
                            "INVENTORY RETRIEVAL HAS FINISHED=%s",
                            inventoryLoaded);

                    if (useCountEstimate) {
                        // Both broadcasts are sent, in this order, whether or not the iOS
                        // retrieval succeeded.
                        MctUpdateBroadcast
                                .send(getApplicationContext(), 31);
                        MctUpdateBroadcast
                                .send(getApplicationContext(), 6);

                        final OTGManager otgManager = OTGManager.getInstance(
                                getApplicationContext(), mLog, null);
                        // The OTG manager's last error is read after retrieval and picks the
                        // dialog on both the failure and the success path.
                        final int lastError = otgManager.getLastError();

                        if (!inventoryLoaded.get()) {
                            mLog.d(
                                            "ClientDynamicInventorySelectionActivity",
                                            "ActivityTracer : IOS_OTG_BACKUP FAILED"
                                                    + " lastError : " + lastError);
                            final String title;
                            final String message;

                            // On failure, -105 picks the encrypted-backup texts, -9
                            // not-enough-space and -188 locked. Any other code picks
                            // device-disconnected when the device was removed or the code is -199;
                            // otherwise it picks backup-failed, in its detailed form when
                            // hasDetailedError() is true.
                            if (lastError == -105) {
                                title = getString(R.string.backup_encrypted_title);
                                message = getString(R.string.backup_encrypted_message);
                            } else if (lastError == -9) {
                                title = getString(R.string.not_enough_space_title);
                                message = getString(R.string.not_enough_space_message);
                            } else if (lastError == -188){
                                title = getString(R.string.ios_locked_title);
                                message = getString(R.string.ios_locked_message);
                            } else {
                                if (mDeviceRemovedIos || lastError == -199) {
                                    title = getString(R.string.device_disconnected_title);
                                    message = getString(R.string.device_disconnected_message);
                                } else {
                                    title = getString(R.string.backup_failed_title);
                                    message = otgManager
                                            .hasDetailedError() ? getString(R.string.backup_failed_detailed_message)
                                            : getString(
                                                    R.string.backup_failed_message);
                                }
                            }

                            mDataCollectionWrapper.getDataCollection().getResult()
                                    .put("status", "301");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    showMessageDialog(title, message, true);
                                }
                            });
                        } else {
                            mLog.d(
                                            "ClientDynamicInventorySelectionActivity",
                                            "ActivityTracer : IOS_OTG_BACKUP SUCCESS"
                                                    + " lastError : " + lastError);
                            // The inventory loaded, but with -188 handleInventoryResult waits
                            // until OK is pressed on the locked-phone dialog, so it then runs on
                            // the UI thread. Any other code continues at once on this thread.
                            if (lastError == -188) {
                                // show a dialog indicate to unlock phone
                                mLog.d(
                                        "ClientDynamicInventorySelectionActivity",
                                        "ActivityTracer : IOS_OTG_BACKUP MEDIA FAILED"
                                                + " lastError : " + lastError);
                                final String title = getString(R.string.ios_locked_title);
                                final String message = getString(R.string.ios_locked_message);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLog.d(
                                                "ClientDynamicInventorySelectionActivity",
                                                "showMediaEncryptedIosOtg - TARGET");
                                        DialogDetails dialog = new DialogDetails(
                                                ClientDynamicInventorySelectionActivity.this,
                                                DialogDetails.MessageType.INFORMATION,
                                                title, message, getString(
                                                R.string.ok), null);
                                        dialog.setCancelable(
                                                false);
                                        dialog.setPositiveListener(
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        mLog.d(
                                                                "ClientDynamicInventorySelectionActivity",
                                                                "ActivityTracer : OTG_PAIRING MEDIA ENCRYPTED WARNING"
                                                                        + " status: OK Clicked");
                                                        handleInventoryResult();
                                                    }
                                                });
                                        pendingMediaWarning = null;
                                        mDialogFactory.createDialog(dialog)
                                                .show();
                                    }
                                });

                            } else {
                                handleInventoryResult();
                            }
                        }
                    } else {
                        // Non-iOS modes always continue here on the retrieval thread, whatever the
                        // result.
                        handleInventoryResult();
                    }
                 }
            }
        }).start();
    }

    /**
     * Runs on the retrieval thread, or on the UI thread when called from the locked-phone dialog.
     * On success it rebuilds the adapter and may start the transfer; on failure it records "303"
     * (OTG) or "302" (other modes) and shows a dialog that ends with showMessageDialog.
     */
    private void handleInventoryResult() {
        if (inventoryLoaded.get()) {
            prepareInventory();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });

            // update selection
            if (adapter != null) {
                // The checks are read from the adapter shown during retrieval before
                // loadFinalAdapter runs, and filtered to what sourceOs supports.
                selections = filterSupported(adapter.getSelectedItems(), sourceOs);
            }
            loadFinalAdapter(true);

            // display UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadInventory();
                }
            });
            // 0 means the inventory arrived before the user pressed transfer, 1 the opposite case
            // (doTransfer writes 1 as well when it asks for just the chosen categories).
            mDataCollectionWrapper.getDataCollection().getTransfer().put("content_selection", transferRunning.get() ? 1 : 0);

            // if transfer is running going further (unless doTransfer's thread took the transfer
            // as soon as this thread let go of it)
            mTransferClaimed.set(false);
            // Example: the user presses transfer after inventoryLoaded is set but while the claim
            // is still held. doTransfer's compareAndSet fails; here the claim is released,
            // transferRunning is true, and this compareAndSet wins. If doTransfer runs between the
            // release and this line, it wins instead. Either way updateTransferState runs once.
            if (transferRunning.get()) {
                if (mTransferClaimed.compareAndSet(false, true)) {
                    updateTransferState();
                }
            } else {
                mLog.d("ClientDynamicInventorySelectionActivity",
                        "INVENTORY RETRIEVAL HAS FINISHED, WAIT FOR USER, TRANSITION TO FULL SELECTION");
            }
        } else {
            mLog.d("ClientDynamicInventorySelectionActivity",
                    "showConnectionLostDialog - SOURCE");
            final String title;
            final String message;
            // OTG mode only changes the dialog texts and the status code; other modes also call
            // markContentUnavailable.
            if (isOtgMode()) {
                mLog.e("ClientDynamicInventorySelectionActivity",
                        "Content cannot be downloaded using OTG");
                title = getString(R.string.otg_content_unavailable_title);
                message = getString(R.string.otg_content_unavailable_message);

                mDataCollectionWrapper.getDataCollection().getResult().put("status", "303");
            } else {
                markContentUnavailable();
                mLog.e("ClientDynamicInventorySelectionActivity",
                        "Content cannot be downloaded");
                title = getString(R.string.content_unavailable_title);
                message = getString(R.string.content_unavailable_message);

                mDataCollectionWrapper.getDataCollection().getResult().put("status", "302");
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();

                    disableCategory(getString(R.string.messages_category));

                    showMessageDialog(title, message, true);
                }
            });
        }
    }

    @Override
    protected final void resetTransfer() {
    }

    /**
     * Recomputes the estimate for the checked rows and updates the size and ETA texts. It returns
     * true in iOS-OTG mode, where auto transfer is also turned on; otherwise it returns
     * isTransferAllowed for the space left after the estimate.
     */
    @Override
    protected final boolean hasTransferLimit() {
        transferEstimate = adapter.getSelectedSize();
        final String calc = formatEta(transferEstimate);
        final String calcSize = MobileContentTransferUtils
                .formatBytes(transferEstimate);
        mLog.d("ClientDynamicInventorySelectionActivity", "calc required Size=%s, %dB, ETA=%s", calcSize,
                transferEstimate, calc);
        countText.setText(calc);
        headerText.setText(calcSize);
        messageText.setText(getString(R.string.space_needed) + calcSize);
        long eta = 0L;
        boolean result = false;
        if (useCountEstimate) {
            eta = computeInitialEta();
            otgAutoTransfer = true;
            result = true;
        } else {
            otgAutoTransfer = false;
            totalSize = mMobileContentTransferUtils
                    .getAvailableSpace(new File(mDataStorage
                            .getStoragePath("ClientDynamicInventorySelectionActivity")));
            // Space left after the transfer; for example, 5 GB free with 2 GB selected leaves 3
            // GB. Zero or less keeps the ETA at 0 and hides the remaining-space text update.
            totalSize -= transferEstimate;
            mLog.d("ClientDynamicInventorySelectionActivity", "remainingSpace: %d", totalSize);
            if (useSpinner && totalSize > 0) {
                final long softReserve = 0L;
                String remainingSpace = MobileContentTransferUtils.formatBytes(
                        totalSize > 0 ? totalSize : softReserve);
                etaText.setText(remainingSpace);
            }
            if (totalSize > 0) {
                eta = etaCalculator.calculateMilliseconds(transferEstimate);
            }
            result = isTransferAllowed(totalSize, transferEstimate);
        }

        // Colours the texts by ETA in milliseconds: up to 600000 (10 min) uses R.color.eta_short,
        // up to 1200000 (20 min) uses R.color.eta_medium, and above that R.color.eta_long. For
        // example, 900000 ms gives R.color.eta_medium.
        if (eta > 0 || calc.length() > 0) {
            // When the ETA is 0 but the estimate text is not empty, no range below matches and the
            // default eta_short colour stays.
            String defaultColor = getString(R.color.eta_short);
            int textColor = Color.parseColor(defaultColor);
            if (eta > 0 && eta <= 10 * 60 * 1000) { // Less than or equal to 10 minutes
                textColor = Color
                        .parseColor(getString(R.color.eta_short));
            } else if (eta > 10 * 60 * 1000 && eta <= 20 * 60 * 1000) { // More than 10 minutes but less
                // than or equal to 20 minutes
                textColor = Color
                        .parseColor(getString(R.color.eta_medium));
            } else if (eta > 20 * 60 * 1000) { // More than 20 minutes
                textColor = Color
                        .parseColor(getString(R.color.eta_long));
            }
            sizeText.setTextColor(textColor);
            countText.setTextColor(textColor);
        }
        return result;
    }

    @Override
    protected final void disableCategory(String category) {
    }

    /**
     * Reached from handleInventoryResult, from doTransfer's thread after it wins mTransferClaimed,
     * or directly from doTransfer in auto-transfer mode. Everything after loadFinalAdapter runs on
     * the UI thread.
     */
    final void updateTransferState() {
        mLog.d("ClientDynamicInventorySelectionActivity", "INVENTORY RETRIEVAL HAS FINISHED, HANDLING TRANSFER");
        // Runs on the calling thread before the UI work, so the adapter used below is already
        // loaded. Its rows take the checks the user gave the rows shown until now (a row not yet
        // counted keeps its default), so the checks below and the engine get just the checked
        // rows.
        final ContentSelectionAdapter shown = adapter;
        loadFinalAdapter(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rows are matched by key. A key missing from the earlier adapter gives null and
                // keeps the new row's check.
                for (MctSelection selection : adapter.getSelectedItems()) {
                    MctSelection chosen = shown.getSelection(selection.getKey());
                    if (chosen != null && chosen.isSelectable() && !chosen.isScanning()) {
                        selection.setChecked(chosen.isChecked());
                    }
                }
                dismissProgress();
                showInitialState();
                ArrayList<MctSelection> selections = filterSupported(adapter.getAllItems(),
                        sourceOs);
                mLog.d("ClientDynamicInventorySelectionActivity",
                        "About to populate all items from adapter...");
                DataCollectionPopulator populator = new DataCollectionPopulator(
                        mDataCollectionWrapper.getDataCollection(), selections, mLog);
                populator.populateAll();

                // The spinner's time span is stored in the session and passed with every
                // setSelected call below.
                final int topLimit = categorySpinner.getTimeSpan();
                setTimeSpan(topLimit);

                mLog.d("ClientDynamicInventorySelectionActivity",
                        "continueTransferAfterContentRetrieved: CHECK STORAGE SPACE");

                long sizeInBytes = adapter.getSelectedSize();

                mLog.d("ClientDynamicInventorySelectionActivity",
                        "continueTransferAfterContentRetrieved needed sizeInBytes: " + sizeInBytes);

                long deviceSpace = mMobileContentTransferUtils
                        .getAvailableSpace(new File(mDataStorage
                                .getStoragePath("ClientDynamicInventorySelectionActivity")));

                mLog.d("ClientDynamicInventorySelectionActivity",
                        "continueTransferAfterContentRetrieved available deviceSpace: " + deviceSpace);

                // For example, 8,000,000,000 bytes free minus 3,000,000,000 selected gives
                // 5,000,000,000, which isTransferAllowed checks along with the selected size.
                long remainingSpace = deviceSpace - sizeInBytes;

                mLog.d("ClientDynamicInventorySelectionActivity",
                        "continueTransferAfterContentRetrieved remaining remainingSpace: " + remainingSpace);

                boolean allowTransfer = isTransferAllowed(remainingSpace,
                        sizeInBytes);

                mLog.d("ClientDynamicInventorySelectionActivity",
                        "continueTransferAfterContentRetrieved allowTransfer allowed: " + allowTransfer);
                if (allowTransfer) {
                    // This block already runs on the UI thread, so runOnUiThread runs the status
                    // update straight away.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setStatus(isIosOtgMode() ? R.string.starting_transfer_ios : R.string.starting_transfer);
                        }
                    });

                    // The task's doInBackground calls runNetworkTransfer on a background thread.
                    new ClientDynamicInventorySelectionActivity$NetworkDataAsyncTask(
                            ClientDynamicInventorySelectionActivity.this)
                            .execute();

                    if (!TextUtils.isEmpty(
                            getTransferOption("transfer_method"))) {
                        setTransferOption("transfer_method",
                                getTransferOption(
                                        "transfer_method"));
                    }

                    Date date = new Date();
                    mLog.d("ClientDynamicInventorySelectionActivity",
                            "prepareTransfer(), Applying changes to local DC start_date=%s",
                            date.toString());
                    // The session start date and the selected byte count are recorded when the
                    // transfer starts, not when the user pressed the button.
                    mDataCollectionWrapper.getDataCollection().getSession()
                            .setStartDate(
                                    date);
                    mDataCollectionWrapper.getDataCollection().getTransfer()
                            .put("selected_payload", sizeInBytes);
                    transferEstimate = adapter.getSelectedSize();

                    if (useCountEstimate) {
                        initial_ETA = computeInitialEta();
                        mLog.d("ClientDynamicInventorySelectionActivity", "OTG initial_ETA:%d",
                                ContentTransferBaseActivity.initial_ETA);
                    } else {
                        initial_ETA = etaCalculator.calculateMilliseconds(transferEstimate);
                        // A non-empty selection gets an ETA of at least one second; for example,
                        // 400 ms becomes 1000. A zero-byte selection keeps the calculator's value.
                        if (transferEstimate > 0 && initial_ETA < 1000L) {
                            initial_ETA = 1000L;
                        }
                    }
                    mLog.d("ClientDynamicInventorySelectionActivity", "getEtaTimeValue sizeInBytes=%d, initial_ETA=%d",
                            sizeInBytes, initial_ETA);

                    ArrayList<MctSelection> selectedItems = filterSupported(adapter.getSelectedItems(),
                            sourceOs);
                    Iterator<MctSelection> selectionIterator = selectedItems
                            .iterator();
                    while (selectionIterator.hasNext()) {
                        MctSelection selection = selectionIterator.next();

                        // messages expand into SMS, MMS and MMS attachments
                        if (!isExcludedKey(selection.getKey())
                                && "messages.sync".equals(selection.getKey())) {
                            mMobileContentTransfer.setSelected(
                                    "sms.sync",
                                    selection.isChecked(), topLimit);
                            mMobileContentTransfer.setSelected(
                                    "mms.sync",
                                    selection.isChecked(), topLimit);
                            mMobileContentTransfer.setSelected(
                                    "mms.sync.attachments",
                                    selection.isChecked(), topLimit);
                            continue;
                        }
                        mMobileContentTransfer
                                .setSelected(selection.getKey(),
                                        selection.isChecked(), topLimit);
                    }

                    mLog.d("ClientDynamicInventorySelectionActivity",
                            "Update DataCollection before starting Client-In-Progress");
                    // populateAll above recorded every supported row; this records only the
                    // selected rows before the next screen opens.
                    DataCollectionPopulator selectedPopulator = new DataCollectionPopulator(
                            mDataCollectionWrapper.getDataCollection(), selectedItems, mLog);
                    selectedPopulator.populateSelected();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            clearPendingState();
                            // Pending state is cleared before ClientInProgressActivity is
                            // launched.
                            launchActivity(
                                    ClientInProgressActivity.class);
                        }
                    });
                }

                 // A refused transfer clears both flags, so after the user deselects something, a
                 // later press can take the claim again through doTransfer.
                 if (!allowTransfer) {
                     mLog.d("ClientDynamicInventorySelectionActivity",
                             "INVENTORY RETRIEVAL Transfer size limit - Cannot continue " +
                                     "TRANSFER, PROBABLY NEED TO DESELECT SOMETHING.. " +
                                     "WAITING...");
                    transferRunning.set(false);
                    mTransferClaimed.set(false);
                }

            }
        });
    }

    @Override
    protected final int getTransferLimitMb() {
        return getResources().getInteger(R.integer.transfer_limit_mb);
    }

    @Override
    protected final void markInitialized() {
        super.markInitialized();
    }

    @Override
    protected final boolean supportsNonTransferable() {
        // Always false in iOS-OTG mode, whatever the resource says.
        return !isIosOtgMode() && getResources().getBoolean(R.bool.supports_non_transferable);
    }

    @Override
    protected final boolean shouldIncludeDefaults() {
        return getResources().getBoolean(R.bool.include_default_categories);
    }

    @Override
    protected final void addSelection(MctSelection selection) {
    }

    /**
     * Touches transferButton directly, so it must be called on the UI thread. transferRunning is
     * set first so that a retrieval finishing later continues the transfer on its own.
     */
    @Override
    protected final void doTransfer() {

        mLog.d("ClientDynamicInventorySelectionActivity", "prepare transfer");
        transferRunning.set(true);
        transferButton.setEnabled(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStatus(R.string.preparing_transfer);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<MctSelection> list = filterSupported(adapter.getSelectedItems(), sourceOs);
                selections = list;

                // otgAutoTransfer is set by hasTransferLimit in iOS-OTG mode. It skips the claim
                // and calls updateTransferState directly.
                if (otgAutoTransfer) {
                    updateTransferState();
                } else {
                    // When the inventory is not loaded yet, nothing starts here. The chosen
                    // categories are passed to requestUserInventory, and handleInventoryResult
                    // later starts the transfer because transferRunning is true.
                    if (inventoryLoaded.get()) {
                        mLog.d("ClientDynamicInventorySelectionActivity", "have full content and transfer button is hit - launch transfer");
                        // Until the retrieval thread has listed the inventory it keeps the
                        // transfer, and starts it itself.
                        if (mTransferClaimed.compareAndSet(false, true)) {
                            updateTransferState();
                        }
                    } else {
                        mLog.d("ClientDynamicInventorySelectionActivity", "transfer button is hit, but no content yet - tell which categories we need");
                        requestUserInventory(list);
                        mDataCollectionWrapper.getDataCollection().getTransfer()
                                .put("content_selection", 
                                        1);
                    }
                }
            }
        }).start();
    }

    @Override
    protected final List<TransferableCategory> getCategories(int spinnerPosition) {
        return mMobileContentTransfer
                .getCategories(spinnerPosition, false);
    }

    @Override
    protected final void bindViews() {
        super.bindViews();
        // The spinner shows the time_span_names entries paired with time_span_days, and starts at
        // the default_time_span position.
        categorySpinner.setEntries(getBaseContext(),
                R.array.time_span_names,
                R.array.time_span_days);
        categorySpinner.setSelection(getResources().getInteger(
                R.integer.default_time_span));
    }

    @Override
    protected final String getSourceTitle() {
        return null;
    }

    @Override
    protected final String formatSize(long sizeInBytes) {
        // Ignores the size and always returns the fixed transfer-limit note.
        return getString(R.string.transfer_limit_note);
    }

    @Override
    protected final void setTimeSpan(int spanPosition) {
        // Stores the value under time_line_days in the session; updateTransferState passes the
        // spinner's getTimeSpan() here.
        mDataCollectionWrapper
                .getDataCollection().getSession()
                .put("time_line_days", spanPosition);
    }

    @Override
    protected final Map<String, Item> getInventoryItems() {
        return mMobileContentTransfer.getItems();
    }

    /**
     * Returns the size formatted as bytes, for example for the estimate text, rather than a time
     * value.
     */
    @Override
    public final String formatTimeEstimate(long size) {
        final String calculatedSize = MobileContentTransferUtils.formatBytes(size);
        mLog.d("ClientDynamicInventorySelectionActivity", "Required Size: %s", calculatedSize);
        return calculatedSize;
    }

}
