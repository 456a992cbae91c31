package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTargetTransferInProgressActivity;
import com.bridato.syncdrive.android.ui.gui.activities.Constants;
import com.minonia.mct.utils.MctUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The transfer in progress screen the selection screen opens. It leaves for the exit screen, the
 * transferred app shortcuts, or the stopped summary with the reason the transfer stopped.
 */
public class ClientInProgressActivity extends AbstractTargetTransferInProgressActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_in_progress);
        etaSuffix = getString(R.string.eta_suffix);
        initViews();
    }

    @Override
    protected Object getScreenTag() {
        return "MCT_TransferInProgress";
    }

    @Override
    protected void onProgressStart() {
        transferStartTime = System.currentTimeMillis();
    }

    @Override
    protected int[] getStatusStringIds() {
        return new int[] {R.string.progress_status_transferring, R.string.progress_done};
    }

    @Override
    protected void onTransferCancelled(int reasonToUserId) {
        startActivity(new Intent(this, ClientTransferStoppedSummaryActivity.class)
                .putExtra("stop_summary_type", reasonToUserId));
    }

    /** A transfer that ends incomplete stops as a cancel of its own kind. */
    @Override
    protected void onTransferError() {
        cancelTransfer(Constants.Event.TRANSFER_ABORTED_ERROR);
    }

    @Override
    protected void goToHome() {
        startActivity(new Intent(this, ClientExitActivity.class));
    }

    /** The exit screen, listing the app shortcuts that arrived. */
    @Override
    protected void goToAppShortcuts() {
        String[] names = new File(new File(mMobileContentTransferUtils.getInternalStorage(),
                MctUtils.getDeviceFolderName(this)), "application_shortcuts.sync").list();
        startActivity(new Intent(this, ClientExitActivity.class).putStringArrayListExtra("app_shortcuts",
                new ArrayList<String>(Arrays.asList(names != null ? names : new String[0]))));
    }

    /**
     * The sheet shows with the progress. When the transfer ends before the recommendation is
     * answered, an overlay takes its place.
     */
    @Override
    protected void setAppRecommendationVisible(boolean visibility) {
        if (!appRecommendationShown) {
            return;
        }
        recommendationView.setVisibility(visibility ? View.VISIBLE : View.GONE);
        if (!visibility && !recommendationSkipped) {
            showOverlay(new AlertDialog.Builder(this).setMessage(R.string.progress_done).create());
        }
    }
}
