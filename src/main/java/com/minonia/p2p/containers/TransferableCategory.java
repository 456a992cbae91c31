package com.minonia.p2p.containers;

/**
 * A category as the transfer sees it: files and bytes to fetch, and how far the fetch has got.
 */
public class TransferableCategory {
    private final String name;
    private final int count;
    private final long sizeInBytes;
    volatile int transferredFiles;
    volatile long transferredBytes;

    public TransferableCategory(String name, int count, long sizeInBytes) {
        this.name = name;
        this.count = count;
        this.sizeInBytes = sizeInBytes;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public int getTransferredFiles() {
        return transferredFiles;
    }

    /** Bytes still to fetch. */
    public long getRemaining() {
        return Math.max(0, sizeInBytes - transferredBytes);
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    /** Counts a fetched file holding the given number of items and bytes. */
    public void addTransferred(int files, long bytes) {
        transferredFiles += files;
        transferredBytes += bytes;
    }
}
