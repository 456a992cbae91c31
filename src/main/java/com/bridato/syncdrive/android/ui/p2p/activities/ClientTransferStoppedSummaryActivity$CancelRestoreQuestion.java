/*
 * Builds and shows the confirmation dialog that onClick raises when Next was enabled by an abort
 * and no cancel has been requested yet. It reads the restored SMS and MMS counters from
 * restorePreferences and turns what remains of totalMessagesTransferred into a minutes estimate
 * for the message text. KeepListener is wired to the positive button and StopListener to the
 * negative one. StopListener receives this runnable so that its follow-up can reach the activity.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;

class ClientTransferStoppedSummaryActivity$CancelRestoreQuestion implements Runnable {
    final ClientTransferStoppedSummaryActivity activity;

    ClientTransferStoppedSummaryActivity$CancelRestoreQuestion(ClientTransferStoppedSummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        String title = activity.getString(R.string.cancel_restore_dialog_title);
        /*
         * Minutes remaining, estimated as <total messages remaining> / 600
         */
        long smsCountRestored = activity.restorePreferences.getLong(
                activity.smsCountKey,
                -1);
        long mmsCountRestored = activity.restorePreferences.getLong(
                activity.mmsCountKey,
                -1);
        // A missing counter reads as -1 and is clamped to zero, so sms=1200 with no MMS key gives
        // countRestored=1200.
        long countRestored = (mmsCountRestored > 0 ? mmsCountRestored : 0) +
                (smsCountRestored > 0 ? smsCountRestored : 0);
        // Long division truncates. With total 3000 and 1200 restored, (3000-1200)/600 gives 3
        // minutes. Fewer than 600 left gives 0, and more restored than transferred gives a
        // negative value, and the check below raises both to 1.
        long timeRemaining = (activity.totalMessagesTransferred - countRestored) / 600;
        /*
         * Report at least one minute
         */
        if (timeRemaining <= 0) {
            timeRemaining = 1;
        }
        String message = activity.getString(R.string.cancel_restore_dialog_message, timeRemaining);

        ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$KeepListener listenerPositive = new ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$KeepListener(this);
        ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$StopListener listenerNegative = new ClientTransferStoppedSummaryActivity$CancelRestoreQuestion$StopListener(this);
        String negative = activity.getString(R.string.cancel_restore_dialog_negative);
        String positive = activity.getString(R.string.cancel_restore_dialog_positive);

        AlertDialogUtil.showDialog(DialogDetails.MessageType.INFORMATION,
                activity.mDialogFactory,
                activity, title, message, positive, listenerPositive, negative,
                listenerNegative, null, false);
    }
}
