/*
 * Collects the transfer's categories in a list that is guarded by this object's lock, and holds
 * two end-of-transfer flags that are read without the lock. Byte totals are summed across the
 * categories on each call. setComplete is the only way to set either flag.
 */
package com.minonia.p2p.containers;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories of one transfer; complete once the transfer has ended with every file fetched.
 */
public class AllTransferableCategories {
    /**
     * Guarded by this. Readers get copies or sums, never the list itself.
     */
    private final List<TransferableCategory> categories = new ArrayList<TransferableCategory>();
    /**
     * Volatile, so another thread sees a change without taking the lock.
     */
    private volatile boolean complete;
    private volatile boolean ended;

    public synchronized void add(TransferableCategory category) {
        categories.add(category);
    }

    public synchronized List<TransferableCategory> getCategories() {
        return new ArrayList<TransferableCategory>(categories);
    }

    /**
     * Returns the first category with that name, or null when there is none.
     */
    public synchronized TransferableCategory getCategory(String name) {
        for (TransferableCategory category : categories) {
            if (category.getName().equals(name)) {
                return category;
            }
        }
        return null;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Any call ends the transfer. setComplete(false) gives ended true and complete false.
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
        ended = true;
    }

    /**
     * True only when a category with exactly that name was added.
     */
    public boolean isAppShortcutSelected() {
        return getCategory("application_shortcuts.sync") != null;
    }

    /**
     * Summed across every category on each call. An empty transfer gives 0.
     */
    public synchronized long getTotalBytes() {
        long total = 0;
        for (TransferableCategory category : categories) {
            total += category.getSizeInBytes();
        }
        return total;
    }

    public synchronized long getTransferredBytes() {
        long transferred = 0;
        for (TransferableCategory category : categories) {
            transferred += category.getTransferredBytes();
        }
        return transferred;
    }

    /** True once the transfer has ended, complete or not. */
    public boolean isEnded() {
        return ended;
    }
}
