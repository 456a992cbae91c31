package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

/**
 * The radio button of a type 3 answer row. The rows of one list make one choice: checking a
 * button clears the others.
 */
public class MctRadioButton extends RadioButton {
    public MctRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        if (!this.isChecked()) {
            ViewGroup list = (ViewGroup) this.getParent().getParent();
            for (int i = 0; i < list.getChildCount(); i++) {
                View other = list.getChildAt(i).findViewById(this.getId());
                if (other != this && other instanceof MctRadioButton) {
                    ((MctRadioButton) other).setChecked(false);
                }
            }
        }
        super.toggle();
    }
}
