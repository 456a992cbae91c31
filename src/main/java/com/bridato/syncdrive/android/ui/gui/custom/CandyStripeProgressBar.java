/*
 * Renames ProgressBar's range as total and current: getTotal and setTotal use the max, setCurrent
 * the progress.
 */
package com.bridato.syncdrive.android.ui.gui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar counted as current of total.
 */
public class CandyStripeProgressBar extends ProgressBar {

    public CandyStripeProgressBar(Context context, AttributeSet attrs) {
        // With no default style attribute, the platform's horizontal style supplies the defaults,
        // so the bar draws as a line, not a spinner.
        super(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal);
    }

    public void setTotal(int total) {
        setMax(total);
    }

    public int getTotal() {
        return getMax();
    }

    public void setCurrent(int current) {
        setProgress(current);
    }
}
