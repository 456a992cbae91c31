/*
 * Handles a pair-request broadcast. When an intent is given, it copies the pair string, transfer
 * type and mode into the service, then starts a pairing thread on secondaryThread, chosen by the
 * type.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LauncherIntentService$PairReceiver
        extends BroadcastReceiver
{
    final LauncherIntentService service;

    LauncherIntentService$PairReceiver(LauncherIntentService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            service.pairString = intent.getStringExtra("PAIR_STRING");
            service.transferType = intent.getStringExtra("TRANSFER_TYPE");
            service.transferMode = intent.getStringExtra("TRANSFER_MODE");
        }
        // Only "p2p" and "cloud" start a thread; "both" or any other type does nothing.
        if (service.transferType.contentEquals("p2p"))
        {
            if (service.pairString == null) {
                // Without a pair string from the broadcast, a fixed fallback is used, so the P2P
                // pairing thread always gets one.
                service.pairString = "a,192.168.1.15,9999,Sapience,,14.3.0.0|ee76-4b";
            }
            service.secondaryThread = new Thread(new LauncherIntentService$PairReceiver$P2PPairing(this));
            service.secondaryThread.start();
        }
        else if (service.transferType.contentEquals("cloud"))
        {
            service.secondaryThread = new Thread(new LauncherIntentService$PairReceiver$CloudFetch(this));
            service.secondaryThread.start();
        }
    }
}
