/*
 * Receives every change to the RESTORE_DETAILS preferences, once onCreate registers it, and turns
 * restore counters into progress updates on the activity. The call-log and contacts keys map to
 * their own category and total. The SMS key, the MMS key and the end marker all map to
 * messages.sync and report the combined count. When the end marker names messages.sync, it clears
 * nextEnabledAfterCancel and enables Next. Every change ends in updateCategoryProgress, so an
 * unrecognized key reports total 0, restored 0 and a null category.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.SharedPreferences;

class ClientTransferStoppedSummaryActivity$RestoreCountListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final ClientTransferStoppedSummaryActivity activity;

    ClientTransferStoppedSummaryActivity$RestoreCountListener(ClientTransferStoppedSummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        int categoryFilesTotal = 0;
        long categoryFilesRestored = 0;
        activity.mLog.d(ClientTransferStoppedSummaryActivity.logTag, "Settings key changed:Key=%s", key);
        String category = null;

        // call logs and contacts report their restored count under the changed key
        if (key.equals("RESTORE_calllogs.sync_COUNT")) {
            categoryFilesRestored = prefs.getLong(key, 0);
            categoryFilesTotal = (int) activity.callLogsTotal;
            category = "calllogs.sync";
        } else if (key.equals("RESTORE_contacts.sync_COUNT")) {
            categoryFilesRestored = prefs.getLong(key, 0);
            categoryFilesTotal = (int) activity.contactsTotal;
            category = "contacts.sync";
        } else if (key.equals(activity.smsCountKey)
                || key.equals(activity.mmsCountKey)
                || key.equals("RESTORE_CATEGORY_NAME_END")) {
            // Both counters are read on each change rather than only the changed key, so 400 SMS
            // plus 50 MMS reports 450 against totalMessagesTransferred.
            categoryFilesRestored = prefs.getLong(activity.smsCountKey, 0)
                    + prefs.getLong(activity.mmsCountKey, 0);
            categoryFilesTotal = activity.totalMessagesTransferred;
            category = "messages.sync";

            activity.updateMessagesProgress();

            if (key.equals("RESTORE_CATEGORY_NAME_END")
                    && prefs.getString("RESTORE_CATEGORY_NAME_END", "").equalsIgnoreCase("messages.sync")) {
                // messages restore has ended - enable the next button
                ClientTransferStoppedSummaryActivity.clearNextEnabledAfterCancel(activity, false);
                activity.ensureDefaultMessagingApp();
                activity.nextButton.setEnabled(true);
            }
        }

        activity.updateCategoryProgress(categoryFilesTotal, (int) categoryFilesRestored, category);
    }
}
