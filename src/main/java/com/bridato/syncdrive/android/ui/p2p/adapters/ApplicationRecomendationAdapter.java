/*
 * Turns the configured recommended-app entries into list rows. Each entry is split at its first
 * "|" into a bundle id and a display name, and each of the two public lists gets one element per
 * entry, so they stay the same length and index-aligned. The row count comes from the bundles,
 * while items and row text come from the names.
 */
package com.bridato.syncdrive.android.ui.p2p.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.util.LogImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps the settings recommend, a check box and name each; appBundles and appNames share
 * their positions.
 */
public class ApplicationRecomendationAdapter extends BaseAdapter {
    public final List<String> appBundles = new ArrayList<String>();
    public final List<String> appNames = new ArrayList<String>();
    private final Context context;

    public ApplicationRecomendationAdapter(Context context, LogImpl log, ApiConfigManager apiConfigManager) {
        this.context = context;
        for (String app : apiConfigManager.getRecommendedApps()) {
            // The limit of 2 keeps any later bars in the name: "com.a|Foo|Bar" gives bundle
            // "com.a" and name "Foo|Bar", while a bare "com.a" uses itself as the name.
            String[] bundleAndName = app.split("\\|", 2);
            appBundles.add(bundleAndName[0]);
            appNames.add(bundleAndName.length > 1 ? bundleAndName[1] : bundleAndName[0]);
        }
        log.d("ApplicationRecomendationAdapter", "recommended apps: %s", appBundles);
    }

    @Override
    public int getCount() {
        return appBundles.size();
    }

    @Override
    public String getItem(int position) {
        // Returns the display name; callers that need the bundle id read appBundles at the same
        // position.
        return appNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.recommendation_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.app_name_text)).setText(appNames.get(position));
        return view;
    }
}
