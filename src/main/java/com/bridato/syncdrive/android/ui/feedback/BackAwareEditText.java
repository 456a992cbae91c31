/*
 * Reports the back key to a listener before the input method consumes it, through onKeyPreIme.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listener when back is pressed while it has the keyboard.
 */
public class BackAwareEditText extends EditText {
    private BackPressedListener backPressedListener;

    public BackAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackPressedListener(BackPressedListener backPressedListener) {
        this.backPressedListener = backPressedListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up half of the press is reported, so one press calls the listener once;
        // with no listener set, nothing is reported.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && this.backPressedListener != null) {
            this.backPressedListener.onBackPressed();
        }
        // The event still goes to the superclass, so the usual back handling runs after the
        // listener.
        return super.onKeyPreIme(keyCode, event);
    }

    public interface BackPressedListener {
        void onBackPressed();
    }
}
