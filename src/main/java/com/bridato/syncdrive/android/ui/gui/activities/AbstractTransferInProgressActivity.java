package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.sdk.interfaces.TransferProgressListener;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;


/**
 * Base of the transfer in progress screens: listens to the engine's progress while shown and hands each
 * report to onCategoriesChanged; a transfer that ends incomplete goes to onTransferError.
 */
public abstract class AbstractTransferInProgressActivity extends ContentTransferBaseActivity
        implements TransferProgressListener {

    /** An OTG transfer starts from the estimate the selection screen made for it. */
    protected boolean hasBeenInitialized;

    /** The ETA is the initial estimate scaled by the share of bytes still to come. */
    protected boolean proportionate;

    protected abstract void initViews();

    protected abstract void onCategoriesChanged(AllTransferableCategories allCategories, long estimation,
            TransferableCategory category, long transferred, long total);

    protected abstract void onTransferError();

    protected abstract void onProgressStart();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasBeenInitialized = isOtgTransfer();
        onProgressStart();
    }

    /**
     * Listens again; a transfer that ended while nobody listened is reported at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMobileContentTransfer.setTransferListener(this);
        onTransferResumed();
        AllTransferableCategories details = mMobileContentTransfer.getTransferDetails();
        if (details.isEnded()) {
            onTransferProgress(details, 0, null, details.getTransferredBytes(), details.getTotalBytes());
        }
    }

    @Override
    public void onTransferProgress(AllTransferableCategories categories, long estimation,
            TransferableCategory category, long transferred, long total) {
        if (categories.isEnded() && !categories.isComplete()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTransferError();
                }
            });
        } else {
            onCategoriesChanged(categories, estimation, category, transferred, total);
        }
    }

    protected void onTransferResumed() {
    }

    protected void onTransferFinished() {
        mMobileContentTransfer.setTransferListener(null);
    }

    protected void stopTransfer() {
        onTransferFinished();
        mMobileContentTransfer.cancel();
    }

    protected boolean isOtgTransfer() {
        OTGManager otgManager = OTGManager.getInstance();
        return otgManager != null && otgManager.isActive();
    }

    /** Records a value of this transfer for the data collection. */
    protected void putAttribute(String key, String value) {
        mDataCollectionWrapper.getDataCollection().getTransfer().put(key, value);
    }

    /** Every finished category shows the same mark. */
    protected int getCategoryAlternateIcon(String name) {
        return R.drawable.progress_icon_alternate;
    }

    /** The screen's tag, as its log lines name it. */
    final Object getTag() {
        return getScreenTag();
    }
}
