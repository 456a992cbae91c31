package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;

/**
 * When the app runs as the transfer part of a launching app, passes the peer's inventory on to
 * that app while it is counted: status 11 with category "inventory" and the partial inventory
 * ("name:count:status;...") as message.
 */
public class ClientInventoryReceiver extends BroadcastReceiver {
    private static ClientInventoryReceiver instance;
    private final Context context;

    private ClientInventoryReceiver(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The one receiver of the application the context belongs to. */
    public static synchronized ClientInventoryReceiver getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ClientInventoryReceiver(context);
        }
        return instance;
    }

    public void register() {
        MCTBroadcastManager.getInstance(context).registerReceiver(this,
                new IntentFilter("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS"));
    }

    public void unregister() {
        MCTBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MctUpdateBroadcast.sendProgress(context, 11, null, "inventory", intent.getStringExtra("partial-inventory"));
    }
}
