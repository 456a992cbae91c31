package com.minonia.mct.android.ui.launcher;

class LauncherIntentService$PairReceiver$P2PPairing
        implements Runnable
{
    final LauncherIntentService$PairReceiver receiver;

    LauncherIntentService$PairReceiver$P2PPairing(LauncherIntentService$PairReceiver receiver) {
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
