package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.p2p.containers.ItemCategory;

import javax.inject.Inject;

/**
 * Base of the summary screens: a row for each category with what arrived of it, later with what
 * the restore wrote of it, and the restore's status line.
 */
public abstract class AbstractTransferSummaryActivity extends ContentTransferBaseActivity
        implements View.OnClickListener {

    /** The engine's transfer service, which runs the restore. */
    @Inject
    public TransferServiceRemoteInterface restoreService;

    protected TextView summaryTextView;
    public long callLogsTotal;
    public long contactsTotal;
    private LinearLayout categoryRows;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    protected void setHeaderTitle(int titleId) {
        ((TextView) findViewById(R.id.summary_header)).setText(titleId);
    }

    protected void initViews() {
        setupSummaryViews();
        findViewById(R.id.next_button).setOnClickListener(this);
    }

    protected void setupSummaryViews() {
        summaryTextView = (TextView) findViewById(R.id.summary_text);
        categoryRows = (LinearLayout) findViewById(R.id.summary_categories);
    }

    /** True when nothing arrived. */
    protected boolean useAlternateSummaryText() {
        for (ItemCategory category : mMobileContentTransferUtils
                .getItemCategories(mMobileContentTransfer.getTransferDetails())) {
            if (category.getCompletedFiles() > 0) {
                return false;
            }
        }
        return true;
    }

    /** One row a category with the files that arrived; call logs and contacts give the restore totals. */
    protected void updateSummary() {
        categoryRows.removeAllViews();
        for (ItemCategory category : mMobileContentTransferUtils
                .getItemCategories(mMobileContentTransfer.getTransferDetails())) {
            if ("calllogs.sync".equals(category.getName())) {
                callLogsTotal = category.getCompletedFiles();
            } else if ("contacts.sync".equals(category.getName())) {
                contactsTotal = category.getCompletedFiles();
            }
            TextView row = new TextView(this);
            row.setTag(category.getName());
            categoryRows.addView(row);
            updateCategoryProgress(category.getTotalFiles(), category.getCompletedFiles(), category.getName());
        }
        updateMessagesProgress();
    }

    /** The restore's status line. */
    public void updateMessagesProgress() {
        ((TextView) findViewById(R.id.restore_status_text)).setText(RestoreManager.restoreStatusText);
    }

    /** The category's row shows count of total; a category without a row is left alone. */
    public void updateCategoryProgress(int total, int count, String category) {
        TextView row = category == null ? null : (TextView) categoryRows.findViewWithTag(category);
        if (row != null) {
            row.setText(getString(R.string.summary_count, getCategoryDisplayName(category), count, total));
        }
    }
}
