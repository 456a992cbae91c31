package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;

class LauncherIntentService$ReadyToPairReceiver
        extends BroadcastReceiver
{
    final LauncherIntentService service;

    LauncherIntentService$ReadyToPairReceiver(LauncherIntentService service) {
        this.service = service;
    }

    /**
     * Resends the extras from the last start as a pair request, but only when they hold a
     * non-empty TRANSFER_MODE. Then status 4 is reported for source and 3 for target. Relies on
     * extras set by onStartCommand for the accepted start (a refused start leaves them alone).
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String transferMode = service.extras.getString("TRANSFER_MODE");
        if ((transferMode != null) && (transferMode.length() > 0))
        {
            Intent pairIntent = new Intent("com.minonia.mct.android.ui.pair_mct_transfer");
            pairIntent.putExtras(service.extras);
            MCTBroadcastManager.getInstance(context).sendBroadcast(pairIntent);
            if (transferMode.contentEquals("source")) {
                MctUpdateBroadcast.sendStatus(service.appContext, 4);
            } else if (transferMode.contentEquals("target")) {
                MctUpdateBroadcast.sendStatus(service.appContext, 3);
            }
        }
    }
}
