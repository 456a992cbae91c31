/*
 * Handles the keep button of the cancel-restore dialog: it only closes the dialog. Unlike
 * StopListener, it records no cancel request.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.DialogInterface;

/**
 * Keeps the restore running: the dialog closes and the screen stays.
 */
class ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$KeepListener implements DialogInterface.OnClickListener {
    final ClientTransferStoppedSummaryActivity$CancelRestoreQuestion runnable;

    ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$KeepListener(ClientTransferStoppedSummaryActivity$CancelRestoreQuestion runnable) {
        this.runnable = runnable;
    }

    /**
     * The restore keeps running and no state changes.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
