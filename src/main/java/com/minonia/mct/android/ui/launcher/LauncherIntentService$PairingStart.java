/*
 * Thread body for p2p transfers in modes other than "both". It stores a new PairingHelper in the
 * static helper and reports the upload server and session id as DC records when they are present.
 * It then clears the stored restore state unless it is resuming.
 */
package com.minonia.mct.android.ui.launcher;

import android.util.Log;

import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;

class LauncherIntentService$PairingStart
        implements Runnable
{
    final LauncherIntentService service;

    LauncherIntentService$PairingStart(LauncherIntentService service) {
        this.service = service;
    }

    @Override
    public void run()
    {
        LauncherIntentService.helper = new PairingHelper(service.serviceRef, service.appContext, service.application, service.accessToken, service.lcid, service.transferType, service.pairString, service.transferMode, service.categorySelectionMode, service.categorySelection, service.downloadDir, service.otgDevice);
        if ((service.uploadServer != null) && (service.uploadServer.length() > 0)) {
            service.sendDcRecord("UPLOAD_SERVER_EVENT", "UPLOAD_SERVER", service.uploadServer);
        }
        if ((service.sessionId != null) && (service.sessionId.length() > 0)) {
            service.sendDcRecord("SESSION_ID_EVENT", "SESSION_ID", service.sessionId);
        }
        // Only resume_restore keeps the restore preferences; every other mode clears them after
        // the helper is built. transferMode was checked non-null by onStartCommand before this
        // thread started.
        if (!service.transferMode.contentEquals("resume_restore"))
        {
            Log.d(service.logTag, "clearing RESTORE_INPROGRESS shared preferences");
            Log.d(service.logTag, "Calling clearRestoreInProgressPrefs");
            TransferHandler.clearRestorePrefs(service.appContext);
        }
    }
}
