/*
 * Launches the feedback page from any context. The background step does nothing, so the task only
 * moves control to the main thread, where onPostExecute stores feedback_status and starts the
 * activity with the feedback type.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.LogImpl;

/**
 * Opens the in-app feedback page of the given type and records that feedback is being asked for
 * (feedback_status 1; the page's cancel sets 0).
 */
public class InAppFeedbackAsyncTask extends AsyncTask<MobileContentTransfer, Void, Void> {
    private final Context context;
    private final PreferencesEndPoint preferences;
    private final int feedbackType;

    public InAppFeedbackAsyncTask(LogImpl log, Context context, PreferencesEndPoint preferences,
            int feedbackType) {
        super(log);
        this.context = context;
        this.preferences = preferences;
        this.feedbackType = feedbackType;
    }

    public void start(MobileContentTransfer[] transfers) {
        // The transfers reach doInBackground, which ignores them.
        execute(transfers);
    }

    @Override
    protected Void doInBackground(MobileContentTransfer... transfers) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Written before the page opens, so the flag is already set when it appears.
        preferences.putInt("feedback_status", 1);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be an application or service
        // rather than an activity.
        context.startActivity(new Intent(context, InAppFeedbackActivity.class)
                .putExtra("feedback_type", feedbackType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
