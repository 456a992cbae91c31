package com.minonia.p2p.containers;

/**
 * Per-category details sent with status broadcasts. The defaults describe details that hold no
 * categories; implementations that keep categories override them.
 */
public interface RestoreDetails {
    default long getTotalBytes() {
        return 0;
    }

    default long getTransferredBytes() {
        return 0;
    }

    default long getRemainingBytes() {
        return 0;
    }

    default void putCategory(String name, ItemCategory itemCategory) {
    }

    default ItemCategory[] getCategories() {
        return new ItemCategory[0];
    }

    default ItemCategory getCategory(String name) {
        return null;
    }
}
