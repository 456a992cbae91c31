/*
 * Runs as the follow-up to the stop choice in the cancel-restore dialog, reaching the summary
 * activity through owner.runnable.activity. When restoreService is set, it asks the service to
 * cancel the resumed restore, then calls ensureDefaultMessagingApp and opens the exit screen. When
 * restoreService is null it does nothing.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.RemoteException;

class ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$StopListener$CancelRestore implements Runnable {
    final ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$StopListener owner;

    ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$StopListener$CancelRestore(ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$StopListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        try {
            if (owner.runnable.activity.restoreService != null) {
                owner.runnable.activity.mLog
                        .d(ClientTransferStoppedSummaryActivity.logTag, "Sending cancelResumeRestore");
                owner.runnable.activity.restoreService
                        .cancelResumeRestore(false);
                owner.runnable.activity.ensureDefaultMessagingApp();
                // The exit screen opens only after the service call returns, so a RemoteException
                // skips it and leaves the user on the summary screen with only a log line.
                owner.runnable.activity.launchActivity(ClientExitActivity.class);
            }
        } catch (RemoteException re) {
            owner.runnable.activity.mLog
                    .d(ClientTransferStoppedSummaryActivity.logTag, "Exception in cancelTransfer");
        }

    }
}
