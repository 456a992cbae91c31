/*
 * Shows the summary after a transfer stops and controls when Next may be used while messages are
 * still restored in the background. onCreate reads the stop reason and the completed message
 * count. It compares that count with the SMS and MMS counters in RESTORE_DETAILS. It then either
 * enables Next or disables it until RestoreCountListener sees the messages end marker. The flags
 * nextEnabledAfterCancel and cancelResumeRequested are shared with the nested helper classes and
 * steer onClick between the cancel question, the exit screen and a feedback upload. The preference
 * listener lives from onCreate to onDestroy.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackAsyncTask;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;
import com.bridato.syncdrive.android.ui.gui.activities.Constants;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.p2p.containers.ItemCategory;

import javax.inject.Inject;

public class ClientTransferStoppedSummaryActivity extends AbstractTransferSummaryActivity {
	private static String tagName = "ClientTransferStoppedSummaryActivity";
	protected static final String logTag = ClientTransferStoppedSummaryActivity.class
			.getSimpleName();

	private boolean transferFinished = false;

	public SharedPreferences restorePreferences;

	
	/**
	 * Kept in a field so onDestroy can unregister this same instance, and because
	 * SharedPreferences does not hold a strong reference to its listeners.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	/*
	 * Reason the transfer was stopped, taken from the "stop_summary_type"
	 * extra
	 */
	public int stopSummaryType = 0;

	/*
	 * Number of completed files in the messages category of the transfer
	 */
	int totalMessagesTransferred = 0;

	/**
	 * These keys are read here, by RestoreCountListener and by the cancel question, so all three
	 * stay in step if they change.
	 */
	String smsCountKey = "RESTORE_sms.sync_COUNT";
	String mmsCountKey = "RESTORE_mms.sync_COUNT";
	/**
	 * Points first at the SMS total key and then at the MMS total key, and is used only for the
	 * log lines in onCreate.
	 */
	private String totalCountKey;

	Button nextButton;

	/**
	 * This flag is set when an abort enables Next while messages remain. onClick then offers the
	 * cancel question, and RestoreCountListener clears the flag once the messages restore ends.
	 */
	boolean nextEnabledAfterCancel = false;
	/**
	 * Once true, Next skips the cancel question and opens the exit screen directly.
	 */
	boolean cancelResumeRequested = false;
	
	@Inject
	protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;

	static boolean markCancelResumeRequested(ClientTransferStoppedSummaryActivity activity, boolean value) {
		activity.cancelResumeRequested = true;
		return true;
	}

	/**
	 * RestoreCountListener calls this when the messages end marker arrives. It returns the flag's
	 * new value.
	 */
	static boolean clearNextEnabledAfterCancel(ClientTransferStoppedSummaryActivity activity, boolean value) {
		activity.nextEnabledAfterCancel = false;
		return false;
	}
	
	@Override
	protected final Object getScreenTag() {
		return "MCT_TransferSummaryStopped";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String stopSummaryTypeKey = "stop_summary_type";
		
		totalCountKey = "RESTORE_sms.sync_TOTALCOUNT"; 
		// Without the extra, stopSummaryType keeps its default of 0.
		if ((extras != null) && extras.containsKey(stopSummaryTypeKey)) {
			stopSummaryType = extras.getInt(stopSummaryTypeKey);
		}

		setHeaderTitle(R.string.transfer_stopped_title);
		initViews();

	   for (ItemCategory itemCategory : mMobileContentTransferUtils
				.getItemCategories(mMobileContentTransfer.getTransferDetails())) {
		   // Only the messages.sync category counts. If no such category exists, the count stays 0
		   // and Next is enabled straight away below.
		   if ("messages.sync".equals(itemCategory.getName())) { 
			 totalMessagesTransferred = itemCategory.getCompletedFiles();
		   }
		}

		restorePreferences = getApplicationContext().getSharedPreferences(
				"RESTORE_DETAILS", Context.MODE_PRIVATE);
		
		if (restorePreferences == null) {
			mLog.d(logTag, "Can not access shared preferences");
		}
		nextButton = (Button) findViewById(R.id.next_button);

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		mLog.d(logTag, "prepare NEXT button os=%d, totalMessagesTransferred=%d",
				currentapiVersion, totalMessagesTransferred);

		if(totalCountKey == null){
			totalCountKey = "RESTORE_sms.sync_TOTALCOUNT";
		}
		// Missing counters default to -1, which the sum below clamps to zero. The -2 totals are
		// only logged.
		long smsCount = restorePreferences.getLong(smsCountKey, -1);
		long smsTotal = restorePreferences.getLong(totalCountKey, -2);
		mLog.d(logTag, "%s=%d, %s=%d", smsCountKey, smsCount,
				totalCountKey, smsTotal);
		totalCountKey = "RESTORE_mms.sync_TOTALCOUNT";
		long mmsCount = restorePreferences.getLong(mmsCountKey, -1);
		long mmsTotal = restorePreferences.getLong(totalCountKey, -2);
		mLog.d(logTag, "%s=%d, %s=%d", mmsCountKey, mmsCount,
				totalCountKey, mmsTotal);
		mLog.d(
				logTag,
				"%s=%s",
				"RESTORE_ERROR",
				restorePreferences
						.getString("RESTORE_ERROR", "<sErr???>"));

		mLog.d(
				logTag,
				"%s=%s",
				"RESTORE_EXCEPTION",
				restorePreferences.getString("RESTORE_EXCEPTION",
						"<sExc???>"));

		
		nextButton = (Button) findViewById(R.id.next_button);

		// For example, smsCount=500 with mmsCount=-1 gives totalRestored=500.
		long totalRestored = (mmsCount > 0 ? mmsCount : 0) +
										(smsCount > 0 ? smsCount: 0);
		mLog.d(logTag, "Total sum of restored (positive) SMS and MMS counters = %d", totalRestored);
		
		/*
		 * While messages are still being restored the button stays disabled,
		 * unless the stop type is 205 or 225
		 */
		if (totalMessagesTransferred > 0 && totalRestored < totalMessagesTransferred) {
			// With 800 completed message files and 500 restored, an abort still enables Next, but
			// the flag makes onClick ask before abandoning the remaining restore.
			if (stopSummaryType == Constants.Event.TRANSFER_ABORTED_USER
					|| stopSummaryType == Constants.Event.TRANSFER_ABORTED_ERROR) {
				mLog.d(logTag, "User cancelled transfer - enabling next button");
				nextEnabledAfterCancel = true;
				nextButton.setEnabled(true);
			} else {
				mLog.d(logTag, "Disabling next button - will enable after message restore is complete");
				// RestoreCountListener re-enables Next when the end marker reports messages.sync.
				nextButton.setEnabled(false);
			}
		} else {
			// Nothing is left to restore, so ensureDefaultMessagingApp runs now. Otherwise it
			// waits for the end marker or a confirmed cancel.
			ensureDefaultMessagingApp();
			nextButton.setEnabled(true);
		}
		
		restorePreferences = getSharedPreferences("RESTORE_DETAILS",
				Context.MODE_PRIVATE);

		// The listener is registered only after the initial button state is decided, so its later
		// updates act on top of that state.
		preferenceListener = new ClientTransferStoppedSummaryActivity$RestoreCountListener(this);
		restorePreferences
				.registerOnSharedPreferenceChangeListener(preferenceListener);
		updateSummary();
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops preference changes from reaching a destroyed activity's views.
		restorePreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.onDestroy();
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.client_transfer_stopped_summary;
	}

	@Override
	protected final void setupSummaryViews() {
		super.setupSummaryViews();
		if (useAlternateSummaryText()) {
			summaryTextView.setText(R.string.transfer_stopped_summary_alternate);
		} else {
			summaryTextView.setText(R.string.transfer_stopped_summary);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.next_button) {
			// This path is taken only when an abort enabled Next. It asks first, or exits if a
			// cancel was already requested.
			if (nextEnabledAfterCancel) {
				// ask for confirmation unless a cancel was already requested
				if (!cancelResumeRequested) {
					// runOnUiThread runs the runnable at once when the caller is already on the UI
					// thread, which is the case for a click.
					runOnUiThread(new ClientTransferStoppedSummaryActivity$CancelRestoreQuestion(this));
				} else {
					mLog.d(logTag, "Stopping the restore Service  ");
					launchActivity(ClientExitActivity.class);
				}
			}

		    // An error abort starts the feedback task on every press. For other stop types, the
		    // exit screen opens here only when the cancel path above was not taken.
		    if (stopSummaryType == Constants.Event.TRANSFER_ABORTED_ERROR) {
				InAppFeedbackAsyncTask async = new InAppFeedbackAsyncTask(
						mLog,
						getApplicationContext(), mPreferencesEndPoint,
						0);
				async.start(new MobileContentTransfer[]{mMobileContentTransfer});
		    } else if (!nextEnabledAfterCancel) {
				launchActivity(ClientExitActivity.class);
			}

		}
	}
	
	final void ensureDefaultMessagingApp() {
		// Shared by onCreate, RestoreCountListener and the cancel action. On API 19 and below it
		// does nothing.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			mDefaultMessagingAppUtils.restoreDefaultMessagingApp();
		}
	}

}
