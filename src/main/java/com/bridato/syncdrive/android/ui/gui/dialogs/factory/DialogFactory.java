/*
 * Turns a DialogDetails into an AlertDialog with a title, message, positive button and optional
 * negative button; the caller shows it.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.AlertDialog;
import android.app.Dialog;

import javax.inject.Inject;

/**
 * Builds the app's dialogs from their DialogDetails.
 */
public class DialogFactory {

    @Inject
    public DialogFactory() {
    }

    public static Dialog createDialog(DialogDetails details) {
        AlertDialog.Builder builder = new AlertDialog.Builder(details.context)
                .setTitle(details.title)
                .setMessage(details.message)
                .setCancelable(details.cancelable)
                .setPositiveButton(details.positiveText, details.positiveListener);
        // A null negative text leaves the dialog with one button; the negative button, when
        // present, has no listener and only closes the dialog.
        if (details.negativeText != null) {
            builder.setNegativeButton(details.negativeText, null);
        }
        return builder.create();
    }
}
