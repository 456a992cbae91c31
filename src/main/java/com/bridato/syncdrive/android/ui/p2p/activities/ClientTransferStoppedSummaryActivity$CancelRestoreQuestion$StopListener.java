package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.DialogInterface;

/**
 * Stops the restore: records the request, so a later Next leaves at once, and runs the cancel.
 */
class ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$StopListener implements DialogInterface.OnClickListener {
    final ClientTransferStoppedSummaryActivity$CancelRestoreQuestion runnable;

    ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$StopListener(ClientTransferStoppedSummaryActivity$CancelRestoreQuestion runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ClientTransferStoppedSummaryActivity.markCancelResumeRequested(runnable.activity, true);
        runnable.activity.runOnUiThread(new ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$StopListener$CancelRestore(this));
    }
}
