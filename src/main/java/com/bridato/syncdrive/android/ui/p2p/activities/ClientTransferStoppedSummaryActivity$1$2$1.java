package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.RemoteException;

/**
 * Cancels the restore, restores the default messaging app, then leaves for ClientExitActivity.
 */
class ClientTransferStoppedSummaryActivity$1$2$1 implements Runnable {
    final ClientTransferStoppedSummaryActivity$1$2 owner;

    ClientTransferStoppedSummaryActivity$1$2$1(ClientTransferStoppedSummaryActivity$1$2 owner2) {
        this.owner = owner2;
    }

    @Override
    public void run() {

        try {
            // With no restore service nothing happens and the screen stays.
            if (owner.runnable.activity.restoreService != null) {
                ((ClientTransferStoppedSummaryActivity) owner.runnable.activity).mLog
                        .d(ClientTransferStoppedSummaryActivity.logTag, "Sending cancelResumeRestore");
                // If this throws, the steps after it are skipped and the screen stays open.
                owner.runnable.activity.restoreService
                        .cancelResumeRestore(false);
                owner.runnable.activity.ensureDefaultMessagingApp();
                owner.runnable.activity.launchActivity(ClientExitActivity.class);
            }
        } catch (RemoteException re) {
            ((ClientTransferStoppedSummaryActivity) owner.runnable.activity).mLog
                    .d(ClientTransferStoppedSummaryActivity.logTag, "Exception in cancelTransfer");
        }

    }
}
