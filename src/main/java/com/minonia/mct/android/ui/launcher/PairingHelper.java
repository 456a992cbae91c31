package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.minonia.mct.sdk.MCTBroadcastManager;

import java.io.File;

/**
 * The helper of a single-role transfer (TRANSFER_MODE source, target or resume_restore) over p2p,
 * and of cloud transfers: source mode offers this device's content, target mode takes the peer's
 * (CATEGORY_SELECTION_MODE show leaves the choice to the content selection screen), resume_restore
 * only finishes the stored restore.
 */
public class PairingHelper extends HeadlessMCTHelperRoot {
    private final String accessToken, transferMode, categorySelectionMode, categorySelection, downloadDir;

    public PairingHelper(LauncherIntentService service, Context context, Application application, String accessToken,
            String lcid, String transferType, String pairString, String transferMode, String categorySelectionMode,
            String categorySelection, String downloadDir, UsbDevice otgDevice) {
        super(context, transferMode.contentEquals("source"),
                transferMode.contentEquals("source") ? "source" : "target");
        this.accessToken = accessToken;
        this.transferMode = transferMode;
        this.categorySelectionMode = categorySelectionMode;
        this.categorySelection = categorySelection;
        this.downloadDir = downloadDir;
    }

    @Override
    void pair(String pairString) {
        if (transferMode.contentEquals("source")) {
            offer();
        } else if (transferMode.contentEquals("resume_restore")) {
            end(true, true);
        } else if (!categorySelectionMode.contentEquals("show")) {
            receive(pairString, categorySelection);
        } else if (engine.pair(pairString)) {
            MCTBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("com.minonia.mct.android.ui.show_content_selection"));
        } else {
            end(false, false);
        }
    }

    /**
     * Fetches the cloud store's content into DOWNLOAD_DIR with ACCESS_TOKEN
     * (LauncherIntentService$PairReceiver$CloudFetch).
     */
    void fetchFromCloud() {
        end(engine.fetchFromCloud(accessToken, new File(downloadDir)), false);
    }
}
