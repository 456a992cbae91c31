package com.minonia.mct.android.ui.launcher;

class LauncherIntentService$2$1
        implements Runnable
{
    final LauncherIntentService$2 receiver;

    LauncherIntentService$2$1(LauncherIntentService$2 receiver) {
        this.receiver = receiver;
    }

    /**
     * p2p: the helper pairs with the peer of the pair string and carries the transfer on, on the
     * secondary thread.
     */
    @Override
    public void run()
    {
        HeadlessMCTHelperRoot helper = LauncherIntentService.helper;
        if (helper != null) {
            helper.pair(receiver.service.pairString);
        }
    }
}
