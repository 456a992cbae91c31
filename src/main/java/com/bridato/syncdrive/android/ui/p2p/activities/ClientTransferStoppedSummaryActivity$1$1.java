package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.DialogInterface;

/**
 * Keeps the restore running: the dialog closes and the screen stays.
 */
class ClientTransferStoppedSummaryActivity$1$1 implements DialogInterface.OnClickListener {
    final ClientTransferStoppedSummaryActivity$1 runnable;

    ClientTransferStoppedSummaryActivity$1$1(ClientTransferStoppedSummaryActivity$1 runnable2) {
        this.runnable = runnable2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
