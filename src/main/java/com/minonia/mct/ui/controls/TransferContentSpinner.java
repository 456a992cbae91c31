package com.minonia.mct.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Chooses the time span of the media to transfer: the labels of one array, the time span of each
 * in the other.
 */
public class TransferContentSpinner extends Spinner {
    private int[] timeSpans = new int[0];

    public TransferContentSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntries(Context context, int labelsId, int timeSpansId) {
        timeSpans = context.getResources().getIntArray(timeSpansId);
        ArrayAdapter<String> labels = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, context.getResources().getStringArray(labelsId));
        labels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(labels);
    }

    public int getTimeSpan() {
        int position = getSelectedItemPosition();
        return position >= 0 && position < timeSpans.length ? timeSpans[position] : 0;
    }
}
