package com.minonia.mct.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers receivers and sends broadcasts through the application Context, so a broadcast reaches
 * this app's receivers and the app that launched it alike. The calls work statically once
 * getInstance has been given a Context, and through the instance.
 */
public final class MCTBroadcastManager {
    private static final MCTBroadcastManager instance = new MCTBroadcastManager();
    private static Context context;

    private MCTBroadcastManager() {
    }

    public static MCTBroadcastManager getInstance(Context ctx) {
        context = ctx.getApplicationContext();
        return instance;
    }

    /** Returns the sticky Intent that matches the filter, as Context does; receiver may be null. */
    public static Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter);
    }

    /** A receiver that is not registered is ignored. */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
    }

    public static void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }
}
