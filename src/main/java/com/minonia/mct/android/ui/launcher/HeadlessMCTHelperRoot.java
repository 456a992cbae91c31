package com.minonia.mct.android.ui.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the launcher's helpers: drives the program's one transfer engine without screens. It
 * announces mct_ready_to_pair when built; the pair receiver's runnables then call pair (or the
 * cloud fetch) on the secondary thread.
 */
public abstract class HeadlessMCTHelperRoot {
    /** Set by DCEventsLListener from the upload server's record until its upload has ended. */
    static volatile boolean dcUploadPending = false;
    final String logTag = getClass().getSimpleName();
    protected final Context context;
    protected final MobileContentTransfer engine;
    private volatile boolean abandoned = false;
    private final SharedPreferences.OnSharedPreferenceChangeListener completeOnRestoreStart =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if ("RESTORE_INPROGRESS".equals(key)) {
                        prefs.unregisterOnSharedPreferenceChangeListener(this);
                        sendTransferComplete();
                    }
                }
            };

    HeadlessMCTHelperRoot(Context context, boolean source, String role) {
        this.context = context;
        engine = Mct.getInstance().getMobileContentTransfer(context);
        LauncherIntentService.setMobileContentTransfer(engine);
        Mct.getInstance().setSourceEnabled(source);
        Mct.getInstance().setDeviceRole(role);
        // Published before ready is announced, so the pair runnables find it.
        LauncherIntentService.helper = this;
        MCTBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.minonia.mct.android.ui.mct_ready_to_pair"));
    }

    public static boolean isDcUploadPending() {
        return dcUploadPending;
    }

    /**
     * Pairs with the peer of the pair string and carries the transfer on
     * (LauncherIntentService$PairReceiver$P2PPairing).
     */
    abstract void pair(String pairString);

    /** Offers this device's content: the pair string a peer answers it at goes out with status 4. */
    void offer() {
        String offered = engine.startSourceMode();
        if (offered != null) {
            MctUpdateBroadcast.sendStatusMessage(context, 4, offered);
        } else {
            end(false, false);
        }
    }

    /**
     * Takes the peer's inventory and the categories of the selection (a comma-separated list of
     * the inventory's names; empty or null takes all), then restores them.
     */
    void receive(String pairString, String selection) {
        boolean done = engine.pair(pairString) && !abandoned && engine.retrieveInventory();
        if (done) {
            List<String> chosen = selection == null || selection.trim().isEmpty() ? null
                    : Arrays.asList(selection.trim().split("\\s*,\\s*"));
            for (String category : engine.getItems().keySet()) {
                engine.setSelected(category, chosen == null || chosen.contains(category), 0);
            }
            done = !abandoned && engine.transfer();
        }
        end(done, true);
    }

    /**
     * Reports the end of the transfer (status 12, else 18) with transfer_complete, restores what
     * came, and ends with the run's DC record on launcher_dc_event, which uploads the records.
     */
    void end(boolean done, boolean restore) {
        if (abandoned) {
            return;
        }
        if (done) {
            MctUpdateBroadcast.sendStatus(context, 12);
        } else {
            MctUpdateBroadcast.sendStatusMessage(context, 18, "Transfer Failed");
        }
        SharedPreferences prefs = context.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        if (done && restore && !"YES".equals(prefs.getString("RESTORE_INPROGRESS", "NO"))) {
            // Announced once the restore has marked itself in progress, so that the transfer
            // complete receiver leaves the stop to the restore-prefs listener.
            prefs.registerOnSharedPreferenceChangeListener(completeOnRestoreStart);
        } else {
            sendTransferComplete();
        }
        boolean restored = done && restore && engine.restore();
        try {
            Intent intent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
            intent.putExtra("DC_RECORD_DETAILS", new JSONObject().put("DC_RECORD_TYPE", "TRANSFER_END")
                    .put("TRANSFERRED", done).put("RESTORED", restored).toString());
            MCTBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (JSONException e) {
            Log.e(logTag, "DC record failed", e);
        }
    }

    private void sendTransferComplete() {
        MCTBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.minonia.mct.android.ui.transfer_complete"));
    }

    /** Abandons the run: the engine stops and forgets the peer. */
    public void resetCommand() {
        abandoned = true;
        shutdown();
        engine.cancel();
        engine.reset();
    }

    /** The transfer is over: stops offering this device's content; a restore carries on. */
    public void shutdown() {
        engine.stopSourceMode();
    }
}
