package com.minonia.mct.android.ui.launcher;

class LauncherIntentService$2$2
        implements Runnable
{
    final LauncherIntentService$2 receiver;

    LauncherIntentService$2$2(LauncherIntentService$2 receiver) {
        this.receiver = receiver;
    }

    /**
     * cloud: the helper fetches the cloud store's content on the secondary thread.
     */
    @Override
    public void run()
    {
        HeadlessMCTHelperRoot helper = LauncherIntentService.helper;
        if (helper != null) {
            ((PairingHelper) helper).fetchFromCloud();
        }
    }
}
