package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.DialogInterface;

/**
 * Stops the restore: records the request, so a later Next leaves at once, and runs the cancel.
 */
class ClientTransferStoppedSummaryActivity$1$2 implements DialogInterface.OnClickListener {
    final ClientTransferStoppedSummaryActivity$1 runnable;

    ClientTransferStoppedSummaryActivity$1$2(ClientTransferStoppedSummaryActivity$1 runnable2) {
        this.runnable = runnable2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ClientTransferStoppedSummaryActivity.access$3000(runnable.activity, true);
        runnable.activity.runOnUiThread(new ClientTransferStoppedSummaryActivity$1$2$1(this));
    }
}
