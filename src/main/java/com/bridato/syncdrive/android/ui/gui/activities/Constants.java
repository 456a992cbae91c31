package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Codes shared by the transfer screens.
 */
public final class Constants {

    /**
     * Reasons a transfer stopped, passed to the stopped summary as "stop_summary_type".
     */
    public static final class Event {
        public static final int TRANSFER_ABORTED_USER = 205;
        public static final int TRANSFER_ABORTED_ERROR = 225;
    }
}
