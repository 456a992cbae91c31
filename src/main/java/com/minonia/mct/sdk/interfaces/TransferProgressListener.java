package com.minonia.mct.sdk.interfaces;

import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;

/**
 * Told on the transfer thread after each fetched file and at the end (categories complete, or
 * not when the transfer failed or was cancelled). estimation is the remaining time in ms.
 */
public interface TransferProgressListener {
    void onTransferProgress(AllTransferableCategories categories, long estimation, TransferableCategory category,
            long transferred, long total);
}
