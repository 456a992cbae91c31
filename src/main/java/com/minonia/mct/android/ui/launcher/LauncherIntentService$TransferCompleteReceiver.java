package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class LauncherIntentService$TransferCompleteReceiver
        extends BroadcastReceiver
{
    final LauncherIntentService service;

    LauncherIntentService$TransferCompleteReceiver(LauncherIntentService service) {
        this.service = service;
    }

    /**
     * Shuts down and drops the helper. The service stops only when RESTORE_INPROGRESS is not "YES"
     * (case-insensitive; a missing key counts as "NO") and no DC upload is pending. Otherwise the
     * restore-prefs listener stops it later.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(service.logTag, "Received broadcast com.minonia.mct.android.ui.transfer_complete");
        if (LauncherIntentService.helper != null)
        {
            LauncherIntentService.helper.shutdown();
            LauncherIntentService.helper = null;
        }
        else
        {
            Log.d(service.logTag, "mBartHelper is mull");
        }
        String restoreStatus = service.restorePrefs.getString("RESTORE_INPROGRESS", "NO");
        if (restoreStatus.equalsIgnoreCase("YES"))
        {
            Log.d(service.logTag, "Restore is in progress, not calling stopself");
        }
        else if (HeadlessMCTHelperRoot.isDcUploadPending())
        {
            Log.d(service.logTag, "Waiting for dc upload to complete before shutting down");
        }
        else
        {
            Log.d(service.logTag, "Restore is not in progress calling stopself");
            LauncherIntentService.clearTransferInProgress();
            service.stopSelf();
        }
    }
}
