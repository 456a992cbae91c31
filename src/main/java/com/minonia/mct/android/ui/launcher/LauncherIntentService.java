/*
 * Drives a content transfer from a start intent. onStartCommand copies the launch extras into
 * instance fields, answers a second start with status 18 while transferInProgress is set, checks
 * the mode strings and picks one of three runnables for transferThread. Those runnables build the
 * helper that the receivers registered in onCreate later shut down on transfer-complete or
 * app-exit broadcasts. Every path that calls stopSelf also clears transferInProgress: a reset
 * command, a GUI-only or rejected launch, or a receiver once the transfer, any restore and any DC
 * upload are done. Progress goes out as MctUpdateBroadcast status codes and as DC records
 * broadcast with the transferCommand action.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.utils.MctUtils;
import com.minonia.util.LogImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started, never bound, service that reads launch parameters from the start intent, validates them
 * and runs one transfer at a time on transferThread. The static fields are shared with the
 * receiver and runnable classes beside it.
 */
public class LauncherIntentService extends Service {
    /**
     * These are process-wide values, shared by all instances and reached from other classes
     * through the static accessors below.
     */
    public static MobileContentTransfer mobileContentTransfer = null;
    public static TransferServiceRemoteInterface transferServiceRemoteInterface = null;
    public static ServiceConnection serviceConnection = null;
    public static int notificationId = 202;
    /**
     * Set by the transfer-thread runnables, and shut down and cleared by the reset command and by
     * the transfer-complete and app-exit receivers. Null means there is nothing to shut down.
     */
    protected static HeadlessMCTHelperRoot helper = null;
    /**
     * Assigned for each launch that passes the mode checks, and cleared only by the reset command.
     */
    protected static Thread transferThread = null;
    /**
     * Blocks a second launch. It is set when a start carries extras, and cleared by every path
     * that stops the service, including clearTransferInProgress from the receivers.
     */
    private static boolean transferInProgress = false;
    /**
     * Set in onCreate from the SDK check; it gates every notification channel deletion.
     */
    public static boolean notificationChannelsSupported = false;
    final String logTag = LauncherIntentService.class.getSimpleName();
    /**
     * Bundle of the last start that got past the reset and in-progress checks, even one that was
     * later rejected; ReadyToPairReceiver resends it.
     */
    Bundle extras = null;
    SharedPreferences restorePrefs;
    SharedPreferences.OnSharedPreferenceChangeListener restorePrefsListener;
    /**
     * Null after a start without extras or without UI_MODE; onDestroy reports status 2 only for
     * "hide".
     */
    private String uiMode = "";
    /**
     * These defaults hold only until the first start with extras; Bundle.getString then stores
     * null for any missing key.
     */
    String pairString = "";
    String transferType = "";
    String transferMode = "";
    String categorySelection = "";
    String categorySelectionMode = "";
    String downloadDir = "";
    String sessionId = "";
    String uploadServer = "";
    String lcid, accessToken;
    UsbDevice otgDevice = null;
    /**
     * Unlike uiMode, this is not reset by a start without extras, so the previous value is reused
     * at the FOREGROUND check.
     */
    private String startupMode = "";
    private BroadcastReceiver pairReceiver = null,
            readyToPairReceiver = null,
            contentSelectionReceiver = null;
    private BroadcastReceiver transferCompleteReceiver = null,
            appExitReceiver = null;
    /**
     * Created only for hidden launches when launcher_dc_enabled is true.
     */
    private DCEventsLListener dcListener = null;
    private boolean dcEnabled = true;
    private String refreshToken;
    protected Application application;
    protected Thread secondaryThread;
    /**
     * Set just before the transfer thread is built, so the runnables pass this instance to the
     * helpers.
     */
    protected LauncherIntentService serviceRef = null;
    private Object lock = new Object();
    protected Context appContext = null;
    /**
     * Per instance: a second RESET_COMMAND to the same instance is refused, while a fresh instance
     * created after the service stopped accepts one.
     */
    boolean resetCalled = false;

    public static MobileContentTransfer getMobileContentTransfer() {
        return mobileContentTransfer;
    }

    public static void setMobileContentTransfer(
            MobileContentTransfer mobileContentTransfer) {
        LauncherIntentService.mobileContentTransfer = mobileContentTransfer;
    }

    public static TransferServiceRemoteInterface getTransferServiceRemoteInterface() {
        return transferServiceRemoteInterface;
    }

    public static void setTransferServiceRemoteInterface(
            TransferServiceRemoteInterface transferServiceRemoteInterface) {
        LauncherIntentService.transferServiceRemoteInterface = transferServiceRemoteInterface;
    }

    public static ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public static void setServiceConnection(ServiceConnection serviceConnection) {
        LauncherIntentService.serviceConnection = serviceConnection;
    }

    /**
     * Receivers call this before stopSelf so that the next start intent is accepted.
     */
    protected static void clearTransferInProgress() {
        transferInProgress = false;
    }

    /**
     * Deletes the channel named by the mct_notification_channel string. Callers check
     * notificationChannelsSupported first; the check inside guards only the delete, not the log
     * calls. Any exception is swallowed, so a failed delete goes unreported and leaves the channel
     * in place.
     */
    void clearNotificationChannel(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context
                    .getApplicationContext().getSystemService(
                            Context.NOTIFICATION_SERVICE);
            Log.d(logTag, " before clearing off notification " + manager.getNotificationChannels());
            if (notificationChannelsSupported) {
                manager.deleteNotificationChannel(context.getApplicationContext()
                        .getString(R.string.mct_notification_channel));
            }
            Log.d(logTag, " after clearing off notification " + manager.getNotificationChannels());
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Decided in each onCreate and stored statically; the receivers and every channel deletion
        // read it.
        notificationChannelsSupported = MctUtils.isSdkAtLeast(Build.VERSION_CODES.O, appContext);

        // These five receivers stay registered on MCTBroadcastManager until onDestroy.
        readyToPairReceiver = new LauncherIntentService$ReadyToPairReceiver(this);
        MCTBroadcastManager.getInstance(appContext).registerReceiver(readyToPairReceiver,
                new IntentFilter("com.minonia.mct.android.ui.mct_ready_to_pair"));
        pairReceiver = new LauncherIntentService$PairReceiver(this);
        MCTBroadcastManager.getInstance(appContext).registerReceiver(pairReceiver,
                new IntentFilter("com.minonia.mct.android.ui.pair_mct_transfer"));
        contentSelectionReceiver = new LauncherIntentService$ContentSelectionReceiver(this);
        MCTBroadcastManager.getInstance(appContext).registerReceiver(contentSelectionReceiver,
                new IntentFilter("com.minonia.mct.android.ui.show_content_selection"));
        transferCompleteReceiver = new LauncherIntentService$TransferCompleteReceiver(this);
        MCTBroadcastManager.getInstance(appContext).registerReceiver(transferCompleteReceiver,
                new IntentFilter("com.minonia.mct.android.ui.transfer_complete"));
        appExitReceiver = new LauncherIntentService$AppExitReceiver(this);
        MCTBroadcastManager.getInstance(appContext).registerReceiver(appExitReceiver,
                new IntentFilter("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"));
        // Opened before any start, because both the listener registered in onStartCommand and the
        // receivers read RESTORE_INPROGRESS from it.
        restorePrefs = getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        if (!MctUtils.isStandaloneApp(appContext)) {
            ClientInventoryReceiver.getInstance(this).register();
        }
        // Created here but registered only in onStartCommand for a launch that passes the mode
        // checks; it unregisters itself when a restore ends.
        restorePrefsListener = new LauncherIntentService$RestorePrefsListener(this);
        if (notificationChannelsSupported && !MctUtils.isStandaloneApp(getApplicationContext())) {
            clearNotificationChannel(appContext);
        }
    }

    @Override
    public void onDestroy() {
        // A null uiMode, as after a GUI launch, or a "show" uiMode sends no status here.
        if (uiMode != null && uiMode.contentEquals("hide")) {
            MctUpdateBroadcast.sendStatus(appContext, 2);
        }

        MCTBroadcastManager.getInstance(appContext).unregisterReceiver(readyToPairReceiver);
        MCTBroadcastManager.getInstance(appContext).unregisterReceiver(pairReceiver);
        MCTBroadcastManager.getInstance(appContext).unregisterReceiver(contentSelectionReceiver);
        MCTBroadcastManager.getInstance(appContext).unregisterReceiver(transferCompleteReceiver);
        MCTBroadcastManager.getInstance(appContext).unregisterReceiver(appExitReceiver);
        if (dcListener != null) {
            MCTBroadcastManager.getInstance(appContext).unregisterReceiver(dcListener);
            MCTBroadcastManager.getInstance(appContext).unregisterReceiver(dcListener);
        }

        // Mirrors the register call in onCreate, under the same standalone check.
        if (!MctUtils.isStandaloneApp(appContext)) {
            ClientInventoryReceiver.getInstance(this).unregister();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only by start intents and
        // broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY is kept only for a launch that starts a transfer or hits the in-progress
        // error. Each path that stops the service switches to START_NOT_STICKY so the system does
        // not recreate it.
        int retValue = START_STICKY;

        // A sticky restart after the process was killed delivers a null intent; the transfer is
        // not resumed and no further restart is requested.
        if (intent == null) {
            Log.e(logTag, "Intent is null, return");
            retValue = START_NOT_STICKY;
        } else {

            String reset = intent.getStringExtra("RESET_COMMAND");
            // Only the exact string "true" counts; "TRUE" or a missing extra falls through to a
            // normal start.
            boolean resetCmd = reset != null && reset.contentEquals("true");
            if (resetCmd) {
                if (resetCalled) {
                    Log.e(logTag, "RESET called twice");
                    retValue = START_NOT_STICKY;
                }
                else {
                    resetCalled = true;
                    Log.e(logTag, "Going to call reset");

                    // The order is fixed: the Abandoned DC record goes out while a helper exists,
                    // then the helper is reset and dropped, then the thread is interrupted, which
                    // only sets its interrupt flag or breaks a blocking wait. A helper that exists
                    // without a transferThread is not reset.
                    if (transferThread != null) {
                        if (helper != null) {
                            sendDcRecord("Abandoned", null, null);
                            Log.e(logTag, "calling  resetCommand");
                            helper.resetCommand();
                            helper = null;
                        } else {
                            Log.e(logTag, "null BART Helper");
                        }
                        transferThread.interrupt();
                        transferThread = null;
                    } else {
                        Log.e(logTag, "null start thread");
                    }
                    // Cleared directly and before stopSelf. stopSelf without a start id stops the
                    // service even if other starts are queued.
                    transferInProgress = false;
                    stopSelf();
                    if (notificationChannelsSupported && !MctUtils.isStandaloneApp(getApplicationContext())) {
                        clearNotificationChannel(appContext);
                    }
                    retValue = START_NOT_STICKY;
                }
            } else if (transferInProgress) {
                // Send error message to the listener
                MctUpdateBroadcast.sendStatusMessage(appContext, 18,
                        "Transfer In Progress");
            } else {
                // Reached only when no transfer is in progress. A start without extras leaves
                // transferInProgress false and sets uiMode to null, which opens the app instead of
                // transferring.
                extras = intent.getExtras();
                if (extras == null) {
                    uiMode = null;
                } else {
                    // Set before any check; each rejection path below clears it again.
                    transferInProgress = true;
                    accessToken = extras.getString("ACCESS_TOKEN");
                    lcid = extras.getString("LCID");
                    refreshToken = extras.getString("REFRESH_TOKEN");
                    uiMode = extras.getString("UI_MODE");
                    transferMode = extras.getString("TRANSFER_MODE");
                    transferType = extras.getString("TRANSFER_TYPE");
                    categorySelectionMode = extras
                            .getString("CATEGORY_SELECTION_MODE");
                    categorySelection = extras.getString("CATEGORY_SELECTION");
                    pairString = extras.getString("PAIR_STRING");
                    downloadDir = extras.getString("DOWNLOAD_DIR");
                    sessionId = extras.getString("SESSION_ID");
                    uploadServer = extras.getString("UPLOAD_SERVER");
                    // Null when the launcher passed no USB device; a non-null device lets a hidden
                    // p2p start go ahead without a pair string.
                    otgDevice = extras.getParcelable("OTG_DEVICE_PARCEL");
                    startupMode = extras.getString("STARTUP_MODE");
                }

                 if(startupMode != null){
                    if(startupMode.contentEquals("FOREGROUND")){
                        String channelId = null;
                        channelId = appContext.getString(R.string.mct_notification_channel);
                        int apiLevel = Build.VERSION.SDK_INT;
                        // Stays 0 if the application info lookup throws, which forces the pre-O
                        // builder below.
                        int targetSDK = 0;
                        Intent notificationIntent = new Intent(appContext.getApplicationContext(), LauncherIntentService.class);
                        NotificationManager mNotificationManager = (NotificationManager) appContext.getApplicationContext().getSystemService(Application.NOTIFICATION_SERVICE);

                        try {
                            ApplicationInfo info = getApplicationContext().getApplicationInfo();
                            targetSDK = info.targetSdkVersion;
                        }
                        catch(Exception ex){}
                        // from API 26 on, judged by the lower of target and device SDK, notifications need a channel
                        int sdk = Math.min(targetSDK, apiLevel);
                        PendingIntent pendingIntent = PendingIntent.getActivity(appContext.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder builder;
                        // Example: target 28 on a device at level 30 gives min 28, which is at
                        // least O (26), so a channel is created; target 25 on the same device
                        // gives 25 and the legacy builder.
                        if (sdk >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = new NotificationChannel(channelId,
                                    appContext.getString(R.string.mct_notification_channel_name),
                                    NotificationManager.IMPORTANCE_HIGH);
                            channel.setDescription(appContext.getString(R.string.mct_notification_channel));

                            // Creating a channel whose id already exists updates its name and
                            // description rather than adding a second one.
                            mNotificationManager.createNotificationChannel(channel);
                            builder = new NotificationCompat.Builder(appContext
                                    .getApplicationContext(), channelId);

                            builder.setContentTitle(
                                    appContext.getString(com.bridato.syncdrive.android.launcher.R.string.launcher_notification_title))
                                    .setSmallIcon(com.bridato.syncdrive.android.launcher.R.drawable.launcher_notification_icon)
                                    .setContentIntent(PendingIntent.getActivity(appContext.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                                    .setAutoCancel(false)
                                    .setOnlyAlertOnce(true)
                                    .setContentIntent(pendingIntent)
                                    .setChannelId(channelId);
                        } else {
                            builder = new NotificationCompat.Builder(appContext);
                            builder.setContentTitle(
                                    appContext.getString(com.bridato.syncdrive.android.launcher.R.string.launcher_notification_title))
                                    .setSmallIcon(com.bridato.syncdrive.android.launcher.R.drawable.launcher_notification_icon)
                                    .setContentIntent(PendingIntent.getActivity(appContext.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                                    .setAutoCancel(false)
                                    .setOnlyAlertOnce(true)
                                    .setContentIntent(pendingIntent);
                        }
                        Notification mNotification = builder.build();
                        // This assignment replaces both content intents set through the builder,
                        // where the later setContentIntent had already replaced the first.
                        mNotification.contentIntent = PendingIntent.getActivity(appContext.getApplicationContext(), 0,new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationManager mNotificationManagerCompat = (NotificationManager) appContext.getApplicationContext().getSystemService(Application.NOTIFICATION_SERVICE);
                        // Both calls ask RestoreManager.getNotificationId with the same arguments,
                        // so when it returns the same id, the foreground notification is the one
                        // just posted.
                        mNotificationManagerCompat.notify(RestoreManager.getNotificationId(appContext.getApplicationContext(), false),
                                mNotification);
                        int notiId = RestoreManager.getNotificationId(getApplicationContext(), false);
                        this.startForeground(notiId,
                                mNotification);

            }
                }

                // uiMode is null after a start without extras, and also when the extras lack
                // UI_MODE; in the second case transferInProgress was set above and is cleared
                // below.
                if (uiMode == null) {
                    MctUpdateBroadcast.sendStatus(appContext, 1);

                    // launch the gui and stop the service
                    Context context = getBaseContext();
                    String packageName = getPackageName();

                    // Opens the app's launcher activity, or its store details page when the
                    // package has no launcher intent. NEW_TASK is required to start an activity
                    // from a service context.
                    Intent i = context.getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    if (i == null) {
                        i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id="
                                + packageName));
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                    transferInProgress = false;

                    stopSelf();
                    if (notificationChannelsSupported && !MctUtils.isStandaloneApp(getApplicationContext())) {
                        clearNotificationChannel(appContext);
                    }
                    retValue = START_NOT_STICKY;
                } else {
                    // validity check
                    boolean isParametersInvalid = false;
                    // Each clause checks for null before contentEquals, so short-circuiting avoids
                    // a NullPointerException, and matching is case-sensitive. Example: UI_MODE
                    // show, TRANSFER_TYPE p2p, TRANSFER_MODE target and CATEGORY_SELECTION_MODE
                    // hide pass; TRANSFER_TYPE P2P fails. PAIR_STRING, CATEGORY_SELECTION and
                    // DOWNLOAD_DIR are not checked here.
                    isParametersInvalid = !(uiMode
                            .contentEquals("hide") || uiMode
                            .contentEquals("show"));

                    isParametersInvalid = isParametersInvalid
                            || transferType == null
                            || !(transferType
                                    .contentEquals("both")
                                    || transferType
                                            .contentEquals("p2p") || transferType
                                        .contentEquals("cloud"));

                    isParametersInvalid = isParametersInvalid
                            || transferMode == null
                            || !(transferMode
                                    .contentEquals("both")
                                    || transferMode
                                            .contentEquals("source")
                                    || transferMode
                                            .contentEquals("target")
                                    || transferMode
                                            .contentEquals("resume_restore"));

                    isParametersInvalid = isParametersInvalid
                            || categorySelectionMode == null
                            || !(categorySelectionMode
                                    .contentEquals("show") || categorySelectionMode
                                    .contentEquals("hide"));

                    // A rejection reports status 18 with the text "Invalid Parameters ", clears
                    // the flag and stops; transferThread is left as it was.
                    if (isParametersInvalid) {
                        // invalid parameters, so send an error intent
                        MctUpdateBroadcast.sendStatusMessage(appContext,
                                18,
                                "Invalid Parameters " + "");
                        transferInProgress = false;
                        stopSelf();
                        if (notificationChannelsSupported && !MctUtils.isStandaloneApp(getApplicationContext())) {
                            clearNotificationChannel(appContext);
                        }
                        retValue = START_NOT_STICKY;
                    } else {

                        // Both are read by the runnable on transferThread, so they must be set
                        // before the thread is built and started.
                        application = getApplication();
                        serviceRef = LauncherIntentService.this;

                        // Choice of runnable: p2p with mode both uses MctP2PStart, p2p with any
                        // other mode uses PairingStart, and the cloud or both types use CloudStart
                        // whatever the mode.
                        if (transferType.contentEquals("p2p")) {
                            // P2P transfer
                            if (transferMode.contentEquals("both")) {
                                transferThread = new Thread(new LauncherIntentService$MctP2PStart(this));
                            } else {
                                transferThread = new Thread(new LauncherIntentService$PairingStart(this));
                            }
                        } else {
                            // cloud and combined transfers
                            transferThread = new Thread(new LauncherIntentService$CloudStart(this));
                        }

                        // register for restore end
                        Log.d(logTag, "Registering shared pref listener");
                        // Registered before the thread starts, so a RESTORE_INPROGRESS change made
                        // during the transfer reaches the listener.
                        restorePrefs.registerOnSharedPreferenceChangeListener(restorePrefsListener);

                        // A shown GUI skips the DC listener and the peer check; only hidden
                        // launches get them.
                        boolean showGui = uiMode.contentEquals("show");

                        if (showGui) {
                            MctUpdateBroadcast.sendStatus(appContext, 1);
                        } else {
                            Application application = this.application;
                            // Read from the launcher_dc_enabled resource bool on each hidden
                            // launch.
                            dcEnabled = appContext.getResources().getBoolean(com.bridato.syncdrive.android.launcher.R.bool.launcher_dc_enabled);
                            if (dcEnabled) {
                                dcListener = new DCEventsLListener();
                                LogImpl logImpl = new LogImpl();
                                // Debug logging follows the app's FLAG_DEBUGGABLE bit.
                                logImpl.setDebugEnabled((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                                dcListener.setLog(logImpl);
                                dcListener.setOtgTransfer(otgDevice != null);

                                // One listener covers three actions. The transferCommand action is
                                // also the one sendDcRecord broadcasts, so DC records from this
                                // service reach it.
                                MCTBroadcastManager.getInstance(appContext).registerReceiver
                                    (dcListener, new IntentFilter("com.minonia.mct.android.ui.launcher_dc_event"));
                                MCTBroadcastManager.getInstance(appContext).registerReceiver
                                    (dcListener, new IntentFilter("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));
                                MCTBroadcastManager.getInstance(appContext).registerReceiver
                                    (dcListener, new IntentFilter("com.minonia.mct.transferCommand"));
                            }

                            MctUpdateBroadcast.sendStatus(appContext, 1);

                            // Here, showDynamicCategory being true means reject. Example: a hidden
                            // p2p launch with an empty PAIR_STRING and no OTG device is rejected,
                            // while the same launch with an OTG device, or any cloud launch, goes
                            // ahead. Transfer type both is always rejected when hidden.
                            boolean showDynamicCategory = false;

                            if (transferType.contentEquals("both")) {
                                showDynamicCategory = true;
                            }

                            // Shadows the field but reads the same extra the field was set from.
                            String pairString = extras.getString("PAIR_STRING");

                            // A p2p start needs a peer: the pair string (Wi-Fi) or the USB device.
                            if ((transferType.contentEquals("p2p")) &&
                                    (pairString == null || pairString.length() == 0) && otgDevice == null) {
                                showDynamicCategory = true;
                            }
                            String categorySelectionMode = extras
                                    .getString("CATEGORY_SELECTION_MODE");
                            if (categorySelectionMode != null) {
                                categorySelectionMode.contentEquals("show");
                            }
                            if (showDynamicCategory) {
                                transferInProgress = false;
                                MctUpdateBroadcast.sendStatusMessage(appContext, 18,
                                        "Invalid Parameters " + "");
                                stopSelf();
                                if (notificationChannelsSupported && !MctUtils.isStandaloneApp(getApplicationContext())) {
                                    clearNotificationChannel(appContext);
                                }
                                retValue = START_NOT_STICKY;
                                // Returns before the thread starts; transferThread still holds the
                                // unstarted thread from above.
                                return retValue;
                            }
                        }

                        // Started last, after all fields, the listener and any DC receivers are in
                        // place; the runnable then sets helper.
                        transferThread.start();
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Builds a JSON DC record and broadcasts it with the transferCommand action and COMMAND_ID 9.
     * The key/value pair is added only when both are non-null. For example,
     * sendDcRecord("SESSION_ID_EVENT", "SESSION_ID", "s1") sends
     * {"DC_RECORD_TYPE":"SESSION_ID_EVENT","SESSION_ID":"s1"}, while ("Abandoned", null, null)
     * sends only the type.
     */
    public final void sendDcRecord(String nType, String nKey, String nValue) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("DC_RECORD_TYPE", nType);
            if (nKey != null && nValue != null) {
                jsonObject.put(nKey, nValue);
            }
            Intent intent = new Intent("com.minonia.mct.transferCommand");
            intent.putExtra("COMMAND_ID", 9);
            intent.putExtra("DC_RECORD_DETAILS", jsonObject.toString());
            MCTBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        } catch (JSONException e) {
            // A JSONException drops the record after printing the stack trace, and callers get no
            // signal.
            e.printStackTrace();
        }
    }

}
