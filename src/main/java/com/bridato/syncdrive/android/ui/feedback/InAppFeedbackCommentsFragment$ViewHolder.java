package com.bridato.syncdrive.android.ui.feedback;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The views of one answer row: a check box row (types 0 and 1) or a radio row (type 3).
 */
class InAppFeedbackCommentsFragment$ViewHolder {
    TextView text;
    CheckBox checkBox;
    MctRadioButton radioButton;
}
