package com.bridato.syncdrive.android.ui.feedback;

import android.widget.CompoundButton;

/**
 * A check box row's listener: the row's item follows the box, and the adapter counts as answered.
 */
final class InAppFeedbackCommentsFragment$SelectionAdapter$CheckListener implements CompoundButton.OnCheckedChangeListener {
    final InAppFeedbackCommentsFragment$SelectionAdapter adapter;
    final int position;

    InAppFeedbackCommentsFragment$SelectionAdapter$CheckListener(InAppFeedbackCommentsFragment$SelectionAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
        this.adapter.items.get((Integer) checkboxView.getTag()).setSelected(isChecked);
        this.adapter.answered = true;
    }
}
