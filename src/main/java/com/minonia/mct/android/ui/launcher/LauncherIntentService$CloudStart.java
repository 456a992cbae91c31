/*
 * Thread body for the cloud and "both" transfer types. It builds a PairingHelper from the launch
 * fields that onStartCommand copied into the service, and stores it in the static helper, where
 * reset and the receivers find it.
 */
package com.minonia.mct.android.ui.launcher;

class LauncherIntentService$CloudStart
        implements Runnable
{
    final LauncherIntentService service;

    LauncherIntentService$CloudStart(LauncherIntentService service) {
        this.service = service;
    }

    @Override
    public void run()
    {
        LauncherIntentService.helper = new PairingHelper(service.serviceRef, service.appContext, service.application, service.accessToken, service.lcid, service.transferType, service.pairString, service.transferMode, service.categorySelectionMode, service.categorySelection, service.downloadDir, service.otgDevice);
    }
}
