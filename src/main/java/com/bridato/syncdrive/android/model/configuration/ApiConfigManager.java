package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;
import android.preference.PreferenceManager;

import javax.inject.Inject;

/**
 * The app's transfer configuration, read from its settings.
 */
public class ApiConfigManager {
    private final Context context;

    @Inject
    public ApiConfigManager(Context context) {
        this.context = context;
    }

    /** Restricted transfer leaves out messages, call logs and settings. */
    public boolean isRestrictedTransferEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("restricted_transfer", false);
    }

    /** The apps to recommend, each "package|name" ("recommended_apps": entries separated by ';'). */
    public java.util.List<String> getRecommendedApps() {
        String apps = PreferenceManager.getDefaultSharedPreferences(context).getString("recommended_apps",
                context.getString(com.bridato.syncdrive.android.ui.R.string.recommended_apps));
        return apps.isEmpty() ? new java.util.ArrayList<String>() : java.util.Arrays.asList(apps.split(";"));
    }
}
