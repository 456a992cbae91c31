/*
 * Holds what DialogFactory reads to build a dialog. Texts and context are fixed when it is built,
 * while cancelable and the positive listener can still be set before the dialog is created.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.Context;
import android.content.DialogInterface;

/**
 * What a dialog shows: its title, message, buttons and what its buttons do.
 */
public class DialogDetails {

    public enum MessageType {
        INFORMATION, ERROR
    }

    final Context context;
    final String title;
    final String message;
    final String positiveText;
    final String negativeText;
    /**
     * Dialogs can be cancelled with Back unless setCancelable(false) is called.
     */
    boolean cancelable = true;
    /**
     * Null leaves the positive button with no action of its own, so it only closes the dialog.
     */
    DialogInterface.OnClickListener positiveListener;

    public DialogDetails(Context context, MessageType type, String title, String message,
            String positiveText, String negativeText) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }

    /**
     * Same as setPositiveListener: only the positive button gets a listener.
     */
    public void setListener(DialogInterface.OnClickListener listener) {
        setPositiveListener(listener);
    }
}
