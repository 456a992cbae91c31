/*
 * Builds one row per transfer category from an array of ItemCategory snapshots, with the Callback
 * supplying icons and display names. setCategories swaps the whole array and redraws the list.
 * getView decides whether a category is finished, asks the callback for that category's icon, and
 * falls back to a generic icon when the callback has none.
 */
package com.minonia.mct.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.p2p.containers.ItemCategory;

/**
 * Rows of the transfer screen: a category's icon, name and completed/total files. A finished
 * category shows its alternate icon.
 */
public class ContentProgressAdapter extends BaseAdapter {

    /**
     * Supplies resource ids and labels by category name. A return of 0 from either per-name icon
     * method means that category has no icon of its own, and getView then uses the matching
     * generic icon.
     */
    public interface Callback {
        int getDefaultIconRes();

        int getIconResFor(String name);

        int getAlternateIconRes();

        int getAlternateIconResFor(String name);

        String getDisplayNameFor(String name);
    }

    /**
     * Must not be null, since getCount and getView index it directly. It is replaced whole rather
     * than edited in place.
     */
    private ItemCategory[] categories;
    private final Context context;
    private final Callback callback;

    public ContentProgressAdapter(ItemCategory[] categories, Context context, Callback callback) {
        this.categories = categories;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Passing a new array is the only way to show new progress, because each ItemCategory is an
     * immutable snapshot.
     */
    public void setCategories(ItemCategory[] categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.length;
    }

    @Override
    public ItemCategory getItem(int position) {
        return categories[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            // A recycled row keeps its views, so every field below is set again on each call.
            row = LayoutInflater.from(context).inflate(R.layout.progress_row, parent, false);
        }
        ItemCategory category = categories[position];
        String name = category.getName();
        // A category with no files is never treated as finished. For example, 0/0 shows the normal
        // icon, while 3/3 shows the alternate one.
        boolean done = category.getTotalFiles() > 0
                && category.getCompletedFiles() >= category.getTotalFiles();
        int icon = done ? callback.getAlternateIconResFor(name) : callback.getIconResFor(name);
        // The fallback follows the same finished flag, so a finished category with no icon of its
        // own gets the generic alternate icon.
        if (icon == 0) {
            icon = done ? callback.getAlternateIconRes() : callback.getDefaultIconRes();
        }
        ((ImageView) row.findViewById(R.id.row_icon)).setImageResource(icon);
        ((TextView) row.findViewById(R.id.row_name)).setText(callback.getDisplayNameFor(name));
        ((TextView) row.findViewById(R.id.row_count)).setText(
                category.getCompletedFiles() + "/" + category.getTotalFiles());
        return row;
    }
}
