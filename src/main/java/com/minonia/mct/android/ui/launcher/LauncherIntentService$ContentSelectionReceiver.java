/*
 * Answers the content-selection broadcast by opening one of three screens, chosen from the
 * service's transfer mode and type. The screen opens in a new task with the bartLauncher extra
 * set.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LauncherIntentService$ContentSelectionReceiver
        extends BroadcastReceiver
{
    final LauncherIntentService service;

    LauncherIntentService$ContentSelectionReceiver(LauncherIntentService service) {
        this.service = service;
    }

    /**
     * transferMode "source" is checked first, then transferType "cloud"; otherwise the dynamic
     * inventory selection screen opens. The class is loaded by name, so a missing activity is
     * silently ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String className = "com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity";
        // Both transferMode and transferType must be non-null here, and the pair receiver fills
        // them from its broadcast's extras. Source mode wins over a cloud type: mode "source" with
        // type "cloud" opens the upload screen.
        if (service.transferMode.contentEquals("source")) {
            className = "com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadActivity";
        } else if (service.transferType.contentEquals("cloud")) {
            className = "com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreActivity";
        }
        try
        {
            Class<?> activityClass = service.appContext.getClassLoader().loadClass(className);
            Intent launchIntent = new Intent(service.getBaseContext(), activityClass);
            launchIntent.putExtra("bartLauncher", true);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            service.application.startActivity(launchIntent);
        }
        catch (ClassNotFoundException e) {}
    }
}
