/*
 * Holds the mutable state of one selectable row, read by ContentSelectionAdapter when it draws and
 * counts. The shorter constructors chain into the six-argument one, and that constructor sets the
 * fixed fields. The selection type decides whether the row can be checked. Checked, scanning, size
 * and size/time start false, zero or null unless the eight-argument constructor or a setter sets
 * them.
 */
package com.minonia.mct.ui.adapters;

/**
 * One row of the content selection list: a category of the source's inventory, its count and
 * size, whether the user checked it, and why it cannot be chosen when it cannot.
 */
public class MctSelection {

    /**
     * Only PENDING counts as selectable. The other three each mark a row that stays disabled.
     */
    public enum SelectionType {
        PENDING, NOT_FOUND, PERMISSION_DENY, NON_TRANSFERABLE
    }

    /**
     * Not final, since setKey may change it. Adapter lookups by key must run after such a change.
     */
    private String key;
    private final String name;
    private final int icon;
    private int count;
    private long size;
    private boolean checked;
    private boolean scanning;
    private String sizeTime;
    private String subTitle;
    private SelectionType selectionType;

    /**
     * Count starts at 0 and there is no subtitle, so the row shows "0" until setCount, setSubTitle
     * or setScanning changes that.
     */
    public MctSelection(String key, String name, int icon, SelectionType selectionType) {
        this(key, name, 0, icon, selectionType, null);
    }

    public MctSelection(String key, String name, int count, int icon, SelectionType selectionType) {
        this(key, name, count, icon, selectionType, null);
    }

    public MctSelection(String key, String name, int count, int icon, SelectionType selectionType,
            String subTitle) {
        this.key = key;
        this.name = name;
        this.count = count;
        this.icon = icon;
        this.selectionType = selectionType;
        this.subTitle = subTitle;
    }

    /**
     * Always PENDING, so rows made here are selectable, start with the given checked state and
     * carry their size.
     */
    public MctSelection(String key, String name, int count, int transferred, long size,
            boolean checked, int icon, String sizeTime) {
        this(key, name, count, icon, SelectionType.PENDING, null);
        this.size = size;
        this.checked = checked;
        this.sizeTime = sizeTime;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Same effect as setCount(0).
     */
    public void clearCount() {
        count = 0;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** Only PENDING rows (categories the source has and may send) can be checked. */
    public boolean isSelectable() {
        return selectionType == SelectionType.PENDING;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public String getSizeTime() {
        return sizeTime;
    }

    public void setSizeTime(String sizeTime) {
        this.sizeTime = sizeTime;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    /**
     * Changing the type can enable or disable the row at its next bind, and it also changes what
     * the adapter's counts include.
     */
    public void setSelectionType(SelectionType selectionType) {
        this.selectionType = selectionType;
    }
}
