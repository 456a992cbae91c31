/*
 * Builds a dialog through the factory with only the positive button and the cancelable flag in its
 * details. It then sets the negative button and the cancel listener on the resulting AlertDialog,
 * shows it and returns it.
 */
package com.bridato.syncdrive.android.ui.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

/**
 * Shows a dialog of the app's factory with a listener for each of its two buttons.
 */
public final class AlertDialogUtil {

    private AlertDialogUtil() {
    }

    public static AlertDialog showDialog(DialogDetails.MessageType type, DialogFactory dialogFactory,
            Activity activity, String title, String message, String positive,
            DialogInterface.OnClickListener positiveListener, String negative,
            DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener,
            boolean cancelable) {
        // the negative button is set below, with its listener
        DialogDetails details = new DialogDetails(activity, type, title, message, positive, null);
        details.setPositiveListener(positiveListener);
        details.setCancelable(cancelable);
        // The factory must hand back an AlertDialog for these details, or this cast throws.
        AlertDialog dialog = (AlertDialog) dialogFactory.createDialog(details);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative, negativeListener);
        // This listener runs only when the dialog is cancelable, as set in the details above.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
