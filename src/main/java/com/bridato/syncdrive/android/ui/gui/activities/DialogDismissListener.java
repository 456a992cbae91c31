/*
 * Dismiss listener for the overlay dialog. It marks the recommendation as answered through
 * dialogDismissed, and finishIfReady exits if the transfer has already completed.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener {
    AbstractTargetTransferInProgressActivity activity;
    @Override
    public void onDismiss(DialogInterface dialog) {

        activity.mLog.d(activity.getTag().toString(), "onDismiss@@");
        activity.dialogDismissed = true;
        activity.finishIfReady();
    }
}
