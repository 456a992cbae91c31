package com.minonia.mct.android.ui.launcher;

class LauncherIntentService$PairReceiver$CloudFetch
        implements Runnable
{
    final LauncherIntentService$PairReceiver receiver;

    LauncherIntentService$PairReceiver$CloudFetch(LauncherIntentService$PairReceiver receiver) {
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
