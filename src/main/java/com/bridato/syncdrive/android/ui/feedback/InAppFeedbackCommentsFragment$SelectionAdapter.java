/*
 * Builds the answer list rows and records the user's choices for the feedback page. For feedback
 * type 3 it inflates radio rows. Their listener marks the chosen item, sets the answered and
 * other-selected flags and turns the fragment's submit button on or off. Other types get check
 * rows, whose listener is a separate CheckListener. Each row keeps a view holder in its tag, and
 * the holder in use is also written to the fragment's viewHolder field.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

import java.util.List;

/**
 * Supplies the answer rows and tracks whether anything was answered and whether the item matching
 * R.string.feedback_other is selected. Both flags feed the submit button state.
 */
class InAppFeedbackCommentsFragment$SelectionAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Held by reference, so selections made through the rows are what the fragment reads back
     * through getItem at submit.
     */
    final List<InAppFeedbackCommentsFragment$Item> items;
    boolean otherSelected = false;
    boolean answered = false;
    final InAppFeedbackCommentsFragment fragment;

    public InAppFeedbackCommentsFragment$SelectionAdapter(InAppFeedbackCommentsFragment fragment, Context context, List<InAppFeedbackCommentsFragment$Item> items) {
        this.fragment = fragment;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same id, 0.
        return 0L;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        fragment.viewHolder = null;
        // A row that already has a holder in its tag is reused as is; only its text and button tag
        // are refreshed below.
        if(row != null && row.getTag() != null) {
            fragment.viewHolder = (InAppFeedbackCommentsFragment$ViewHolder) row.getTag();
        } else {
            fragment.viewHolder = new InAppFeedbackCommentsFragment$ViewHolder();
            if(fragment.feedbackType == 3) {
                // Inflated without a parent so that the ListView attaches the returned row itself.
                row = this.inflater.inflate(R.layout.feedback_radio_row, null, false);
                fragment.viewHolder.text = (TextView) row.findViewById(R.id.answer_text);
                fragment.viewHolder.radioButton = (MctRadioButton) row.findViewById(R.id.answer_button);
                // A new radio row keeps submit off until a choice is made.
                if(!answered) {
                    fragment.submitButton.setEnabled(false);
                }
                row.setTag(fragment.viewHolder);
                fragment.viewHolder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
                        // The item is looked up through the button's tag rather than the captured
                        // position, so the listener still matches after the row is recycled for
                        // another item.
                        InAppFeedbackCommentsFragment$Item selectedItem = items.get((Integer) checkboxView.getTag());
                        selectedItem.setSelected(checkboxView.isChecked());
                        // Any change of checked state, including unchecking, counts as answered.
                        answered = true;
                        // Choosing the R.string.feedback_other item requires a comment before
                        // submit. Choosing any other item enables submit and clears otherSelected.
                        // Unchecking changes neither the button nor the flags.
                        if(fragment.getString(R.string.feedback_other).equalsIgnoreCase(selectedItem.getText())) {
                            if(selectedItem.isSelected()) {
                                // With an empty comment, submit stays off; afterTextChanged turns
                                // it on once text is typed while this item is chosen.
                                if(fragment.commentInput.getText().length() == 0) {
                                    fragment.submitButton.setEnabled(false);
                                } else {
                                    fragment.submitButton.setEnabled(true);
                                }

                                otherSelected = true;
                            }
                        } else if(selectedItem.isSelected()) {
                            fragment.submitButton.setEnabled(true);
                            otherSelected = false;
                        }

                    }
                });
            } else {
                row = this.inflater.inflate(R.layout.feedback_check_row, null, false);
                fragment.viewHolder.text = (TextView) row.findViewById(R.id.answer_text);
                fragment.viewHolder.checkBox = (CheckBox) row.findViewById(R.id.answer_button);
                fragment.viewHolder.checkBox.setButtonDrawable(com.minonia.mct.sdk.R.drawable.feedback_check);
                row.setTag(fragment.viewHolder);
                // The listener is built with this adapter and the position the row was inflated
                // for.
                fragment.viewHolder.checkBox.setOnCheckedChangeListener(new InAppFeedbackCommentsFragment$SelectionAdapter$CheckListener(this, position));
            }
        }

        InAppFeedbackCommentsFragment$Item item = this.items.get(position);
        // A reused row's button now stands for this position; its listener reads it from the tag.
        row.findViewById(R.id.answer_button).setTag(position);
        // Radio rows look the text view up again; check rows use the holder, which for a reused
        // row is the one taken from its tag.
        if(fragment.feedbackType == 3) {
            ((TextView) row.findViewById(R.id.answer_text)).setText(this.items.get(position).getText());
        } else {
            fragment.viewHolder.text.setText(item.getText());
        }

        return row;
    }

    /**
     * Read by the fragment's afterTextChanged to decide whether an empty comment blocks submit.
     */
    public final boolean isOtherSelected() {
        return this.otherSelected;
    }

    /**
     * False until a row listener sets it; afterTextChanged keeps submit off while it is false.
     */
    public final boolean hasAnswered() {
        return this.answered;
    }
}
