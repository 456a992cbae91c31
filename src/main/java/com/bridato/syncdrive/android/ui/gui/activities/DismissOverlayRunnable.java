/*
 * Delayed task posted by showOverlay that closes the overlay dialog if it is still showing, which
 * fires the dismiss listener. An Exception thrown there is logged, not rethrown.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

class DismissOverlayRunnable implements Runnable {
    AbstractTargetTransferInProgressActivity activity;
    @Override
    public void run() {
        try {
            if (activity.overlayDialog.isShowing()) {
                activity.overlayDialog.dismiss();
            }
        } catch (Exception e) {

            activity.mLog.d(activity.getTag().toString(), "Exception while dismissing the overlayDialog : "
                    + e.getMessage());
        }
    }
}
