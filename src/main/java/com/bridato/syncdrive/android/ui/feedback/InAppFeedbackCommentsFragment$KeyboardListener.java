/*
 * Resizes the feedback page's comment area as the soft keyboard opens and closes, and runs on
 * every global layout of the root view it is registered on. It measures the keyboard as the gap
 * between the root view's height and the bottom of the visible window frame. If the keyboard looks
 * closed and enough layout passes have run, the input is stretched to fill the leftover height.
 * Otherwise the fragment's compact question and input layout is restored and the container is made
 * visible again.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.bridato.syncdrive.android.ui.R;

class InAppFeedbackCommentsFragment$KeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Counts layout passes. The stretch branch needs at least four, so the first three passes
     * always restore the compact layout.
     */
    int globalLayoutCount;
    View rootView;
    InAppFeedbackCommentsFragment fragment;

    @Override
    public void onGlobalLayout() {
        Rect visibleFrame = new Rect();
        this.rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = this.rootView.getRootView().getHeight();
        // With a 1920 px root view and a visible frame ending at 1100, the keyboard measures 820
        // px; with no keyboard the gap is about 0.
        int keypadHeight = screenHeight - visibleFrame.bottom;
        View inputLayout = this.rootView.findViewById(R.id.input_layout);
        View buttonBar = this.rootView.findViewById(R.id.button_bar);
        View counterText = this.rootView.findViewById(R.id.counter_text);
        View headerView = this.rootView.findViewById(R.id.feedback_header);
        fragment.mLog.debug(InAppFeedbackCommentsFragment.TAG, "keypadHeight = " + keypadHeight);
        ++this.globalLayoutCount;
        // Reads the theme's action bar height in pixels; the TypedArray is recycled right after,
        // as the platform requires.
        TypedArray attributes = fragment.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarHeight = (int)attributes.getDimension(0, 0.0F);
        attributes.recycle();
        // Height left for the input, in dp: the screen minus the keyboard, button bar, counter,
        // header and action bar, each converted separately before subtracting.
        int usedSpace = fragment.pxToDp(screenHeight) - fragment.pxToDp(keypadHeight)
                - fragment.pxToDp(buttonBar.getHeight())
                - fragment.pxToDp(counterText.getHeight())
                - fragment.pxToDp(headerView.getHeight()) - fragment.pxToDp(actionBarHeight);
        // A gap of 200 px or less counts as no keyboard showing.
        if(keypadHeight <= 200 && this.globalLayoutCount >= 4) {
            inputLayout.getLayoutParams().height = fragment.dpToPx(usedSpace);
        } else {
            RelativeLayout.LayoutParams questionLayoutParams = new RelativeLayout.LayoutParams(fragment.questionLayout.getLayoutParams());
            RelativeLayout.LayoutParams newInputLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, fragment.dpToPx(110));
            questionLayoutParams.addRule(RelativeLayout.BELOW, R.id.feedback_container);
            int margin = (int)fragment.getResources().getDimension(R.dimen.feedback_margin);
            questionLayoutParams.setMargins(0, margin, 0, margin);
            fragment.questionLayout.setLayoutParams(questionLayoutParams);
            newInputLayoutParams.addRule(RelativeLayout.BELOW, R.id.question_layout);
            newInputLayoutParams.addRule(RelativeLayout.ABOVE, R.id.button_bar);
            fragment.inputLayout.setLayoutParams(newInputLayoutParams);
            fragment.containerLayout.setAlpha(1.0F);
        }

    }
}
