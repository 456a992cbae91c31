package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Averages the transfer speed samples and turns a size into an expected duration.
 */
public class EtaCalculator {
    /** Assumed speed until a sample arrives. */
    static final long DEFAULT_BYTES_PER_SECOND = 4L * 1024 * 1024;
    private long millis;
    private long bytes;

    public synchronized void add(long durationMillis, long transferredBytes) {
        millis += durationMillis;
        bytes += transferredBytes;
    }

    public synchronized long getBytesPerSecond() {
        return millis > 0 && bytes > 0 ? bytes * 1000L / millis : DEFAULT_BYTES_PER_SECOND;
    }

    public long calculateMilliseconds(long sizeInBytes) {
        return sizeInBytes * 1000L / getBytesPerSecond();
    }
}
