/*
 * Watches RESTORE_INPROGRESS in the restore preferences once onStartCommand registers it. When the
 * value turns to NO, it stops the service unless a DC upload is pending, and it resets
 * RestoreManager's status text. When the value turns to YES on SDK O or later, it deletes the
 * notification channel. Other keys and values are ignored.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;

class LauncherIntentService$RestorePrefsListener
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    final LauncherIntentService service;

    LauncherIntentService$RestorePrefsListener(LauncherIntentService service) {
        this.service = service;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (key.equals("RESTORE_INPROGRESS"))
        {
            Log.i(service.logTag, "from shared prefs listener " + key);
            // A removed key reads as NO, so it counts as the restore having ended.
            String restoreStatus = service.restorePrefs.getString("RESTORE_INPROGRESS", "NO");
            if (restoreStatus.equalsIgnoreCase("NO"))
            {
                // With an upload pending, the listener stays registered and the service keeps
                // running; only a later change to this key calls back again.
                if (!HeadlessMCTHelperRoot.isDcUploadPending())
                {
                    Log.d(service.logTag, "unregisterOnSharedPreferenceChangeListener");
                    service.restorePrefs.unregisterOnSharedPreferenceChangeListener(service.restorePrefsListener);
                    Log.d(service.logTag, "from sharedprefs listener calling stopself after restore end");
                    LauncherIntentService.clearTransferInProgress();
                    service.stopSelf();
                }
                else
                {
                    Log.d(service.logTag, "Waiting for dc upload to complete before shutting down");
                }
                // The status text is reset whether or not the service stopped.
                Log.i(service.logTag, "from Launcherintent service reset restore string after restore is complete" + RestoreManager.restoreStatusText);
                RestoreManager.restoreStatusText = service.appContext.getString(R.string.restore_status_default);
                Log.i(service.logTag, "from Launcherintent service reset restore string after restore is complete" + RestoreManager.restoreStatusText);
            }
            else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (service.restorePrefs.getString("RESTORE_INPROGRESS", "YES").equalsIgnoreCase("YES")))
            {
                // The re-read uses YES as its default, but the key is present here, so values
                // other than NO or YES do nothing.
                Log.i(service.logTag, "from sharedprefs listener calling clearnotifications after restore start");
                service.clearNotificationChannel(service.appContext);
            }
        }
    }
}
