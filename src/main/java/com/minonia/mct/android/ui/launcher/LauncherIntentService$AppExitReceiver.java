/*
 * Handles the app-exit broadcast by ending the current transfer. The shared helper is shut down
 * and cleared, and transferInProgress is reset so a later start is accepted. Then the service
 * stops itself.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minonia.mct.utils.MctUtils;

class LauncherIntentService$AppExitReceiver
        extends BroadcastReceiver
{
    final LauncherIntentService service;

    LauncherIntentService$AppExitReceiver(LauncherIntentService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (LauncherIntentService.helper != null)
        {
            LauncherIntentService.helper.shutdown();
            LauncherIntentService.helper = null;
        }
        LauncherIntentService.clearTransferInProgress();
        service.stopSelf();
        // The channel is kept in the standalone app, and also when notificationChannelsSupported
        // is false.
        if ((LauncherIntentService.notificationChannelsSupported) && (!MctUtils.isStandaloneApp(service.getApplicationContext()))) {
            service.clearNotificationChannel(service.appContext);
        }
    }
}
