/*
 * Creates toasts from the injected context so callers need no context of their own.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.widget.Toast;

import javax.inject.Inject;

/**
 * Makes the app's toasts.
 */
public class ToastFactory {
    private final Context context;

    @Inject
    public ToastFactory(Context context) {
        this.context = context;
    }

    public Toast makeText(CharSequence text, int duration) {
        // The toast is only built; the caller must call show().
        return Toast.makeText(context, text, duration);
    }
}
