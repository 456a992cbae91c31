/*
 * Holds one answer's id, text and checked state for the feedback list, with a back reference to
 * its fragment.
 */
package com.bridato.syncdrive.android.ui.feedback;

/**
 * One answer row: its code id (taken before any shuffle), its text and whether it is chosen.
 */
class InAppFeedbackCommentsFragment$Item {
    final InAppFeedbackCommentsFragment fragment;
    private final int id;
    private final String text;
    /**
     * Every row starts unchecked; only setSelected changes it, as the check box listener does.
     */
    private boolean selected = false;

    InAppFeedbackCommentsFragment$Item(InAppFeedbackCommentsFragment fragment, int id, String text) {
        this.fragment = fragment;
        this.id = id;
        this.text = text;
    }

    InAppFeedbackCommentsFragment$Item(InAppFeedbackCommentsFragment fragment, String text) {
        // Rows built from text alone get id 0.
        this(fragment, 0, text);
    }

    public final int getId() {
        return this.id;
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
}
