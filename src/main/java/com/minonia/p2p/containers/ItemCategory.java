/*
 * An immutable progress snapshot for one category, drawn by ContentProgressAdapter. Counts and
 * byte values are stored as given, without checks.
 */
package com.minonia.p2p.containers;

/**
 * Progress of one category: files and bytes in total and completed.
 */
public class ItemCategory {
    private final String name;
    private final int totalFiles;
    private final int completedFiles;
    private final long totalBytes;
    private final long completedBytes;

    /**
     * failedFiles is not stored. Nothing checks that completed values stay within the totals, so 5
     * of 3 is kept as given.
     */
    public ItemCategory(String name, int totalFiles, int completedFiles, int failedFiles,
            long totalBytes, long completedBytes) {
        this.name = name;
        this.totalFiles = totalFiles;
        this.completedFiles = completedFiles;
        this.totalBytes = totalBytes;
        this.completedBytes = completedBytes;
    }

    public String getName() {
        return name;
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public int getCompletedFiles() {
        return completedFiles;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getCompletedBytes() {
        return completedBytes;
    }
}
