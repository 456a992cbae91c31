package com.minonia.p2p.containers;

/**
 * One category of the peer's inventory: its type (the category name), item count, size in bytes
 * and status ("pending" while selected and not yet fetched, "done" once fetched, "unselected").
 */
public class Item {
    private final String type;
    private final int count;
    private final long size;
    String status;

    public Item(String type, int count, long size, String status) {
        this.type = type;
        this.count = count;
        this.size = size;
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
