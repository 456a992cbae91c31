/*
 * Holds the selection list's rows in one ArrayList and binds each row to a single CheckBox.
 * Callers fill the list with addItem, clear and sort, then refresh the view themselves. A click
 * writes the box's state back into the MctSelection and passes that row to the listener. Counts
 * and sizes are computed fresh from the rows each time they are asked for.
 */
package com.minonia.mct.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.minonia.util.LogImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The rows of the content selection list, one check box each; checking a row tells the listener.
 */
public class ContentSelectionAdapter extends BaseAdapter {

    /**
     * Called after a row's checked state has already been updated from a click.
     */
    public interface OnItemListener {
        void onItemChecked(MctSelection item);
    }

    private final Context context;
    private final OnItemListener listener;
    private final String scanningText;
    private final LogImpl log;
    /**
     * Order here is display order. It changes only through addItem, clear and sort, none of which
     * calls notifyDataSetChanged.
     */
    private final ArrayList<MctSelection> selections = new ArrayList<MctSelection>();

    public ContentSelectionAdapter(Context context, OnItemListener listener, int layoutId,
            String scanningText, LogImpl log) {
        this.context = context;
        this.listener = listener;
        this.scanningText = scanningText;
        this.log = log;
    }

    /**
     * Duplicates are not checked, so the same key can appear twice and getSelection returns the
     * first.
     */
    public void addItem(MctSelection selection) {
        selections.add(selection);
    }

    public void clear() {
        selections.clear();
    }

    public void sort(Comparator<MctSelection> comparator) {
        Collections.sort(selections, comparator);
    }

    /**
     * Returns the live list, as getAllSelections does. Changes made through it reach the rows once
     * the adapter is notified.
     */
    public ArrayList<MctSelection> getSelections() {
        return selections;
    }

    public ArrayList<MctSelection> getAllSelections() {
        return selections;
    }

    /**
     * A copy: changing it leaves the adapter's rows untouched.
     */
    public ArrayList<MctSelection> getAllItems() {
        return new ArrayList<MctSelection>(selections);
    }

    /** The rows the user can choose, checked or not: the transfer sends each with its state. */
    public ArrayList<MctSelection> getSelectedItems() {
        ArrayList<MctSelection> list = new ArrayList<MctSelection>();
        for (MctSelection selection : selections) {
            if (selection.isSelectable()) {
                list.add(selection);
            }
        }
        return list;
    }

    /**
     * Returns the first row whose key equals the argument, or null. Every row's key must be
     * non-null because equals is called on it.
     */
    public MctSelection getSelection(String key) {
        for (MctSelection selection : selections) {
            if (selection.getKey().equals(key)) {
                return selection;
            }
        }
        return null;
    }

    /**
     * Only selectable rows count. A checked row whose type is no longer PENDING is left out here
     * and in getSelectedSize.
     */
    public int getCheckedCount() {
        int checked = 0;
        for (MctSelection selection : getSelectedItems()) {
            checked += selection.isChecked() ? 1 : 0;
        }
        return checked;
    }

    public long getSelectedSize() {
        long size = 0;
        for (MctSelection selection : getSelectedItems()) {
            size += selection.isChecked() ? selection.getSize() : 0;
        }
        return size;
    }

    @Override
    public int getCount() {
        return selections.size();
    }

    @Override
    public Object getItem(int position) {
        return selections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MctSelection selection = selections.get(position);
        // Only a CheckBox can be reused. Any other convertView is dropped and a new box is made.
        CheckBox row = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(context);
        // Detail takes the scanning text first, then the subtitle, then the count with an optional
        // size/time. For example, count 12 with sizeTime "40 MB" gives "12  40 MB", and with no
        // sizeTime it gives "12".
        String detail = selection.isScanning() ? scanningText
                : selection.getSubTitle() != null ? selection.getSubTitle()
                : selection.getCount() + (selection.getSizeTime() != null ? "  " + selection.getSizeTime() : "");
        row.setText(selection.getName() + "\n" + detail);
        row.setCompoundDrawablesWithIntrinsicBounds(0, 0, selection.getIcon(), 0);
        row.setChecked(selection.isChecked());
        // A disabled box shows its checked state but cannot be clicked, so only PENDING rows reach
        // the click listener.
        row.setEnabled(selection.isSelectable());
        // Set on every bind because a reused box would otherwise still update the row it showed
        // before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selection.setChecked(((CheckBox) view).isChecked());
                log.d("ContentSelectionAdapter", "%s checked=%b", selection.getKey(), selection.isChecked());
                listener.onItemChecked(selection);
            }
        });
        return row;
    }
}
