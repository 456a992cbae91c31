/*
 * Thread body for a p2p transfer in mode "both". It stores a new MctP2PHelper in the static
 * helper, then reports the upload server and session id as DC records.
 */
package com.minonia.mct.android.ui.launcher;

class LauncherIntentService$MctP2PStart
        implements Runnable
{
    final LauncherIntentService service;

    LauncherIntentService$MctP2PStart(LauncherIntentService service) {
        this.service = service;
    }

    @Override
    public void run()
    {
        LauncherIntentService.helper = new MctP2PHelper(service.serviceRef, service.appContext, service.application, service.accessToken, service.lcid, service.pairString);
        // Null or empty values send no record, and the helper exists before either record goes
        // out.
        if ((service.uploadServer != null) && (service.uploadServer.length() > 0)) {
            service.sendDcRecord("UPLOAD_SERVER_EVENT", "UPLOAD_SERVER", service.uploadServer);
        }
        if ((service.sessionId != null) && (service.sessionId.length() > 0)) {
            service.sendDcRecord("SESSION_ID_EVENT", "SESSION_ID", service.sessionId);
        }
    }
}
