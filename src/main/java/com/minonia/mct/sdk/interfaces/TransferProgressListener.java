package com.minonia.mct.sdk.interfaces;

import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;

/**
 * Told on the transfer thread after each file and at the end, when the categories are complete
 * unless a file failed; category is the one of the file (the last one at the end). estimation is
 * the remaining time in ms.
 */
public interface TransferProgressListener {
    void onTransferProgress(AllTransferableCategories categories, long estimation, TransferableCategory category,
            long transferred, long total);
}
