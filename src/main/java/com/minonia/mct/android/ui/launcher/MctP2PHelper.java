package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.content.Context;

/**
 * The helper of a p2p transfer in both roles (TRANSFER_MODE both): it offers this device's content
 * and takes all of the peer's.
 */
public class MctP2PHelper extends HeadlessMCTHelperRoot {

    public MctP2PHelper(LauncherIntentService service, Context context, Application application, String accessToken,
            String lcid, String pairString) {
        super(context, true, "both");
    }

    @Override
    void pair(String pairString) {
        offer();
        receive(pairString, null);
    }
}
