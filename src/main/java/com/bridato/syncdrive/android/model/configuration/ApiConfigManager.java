package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bridato.syncdrive.android.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    public List<String> getRecommendedApps() {
        String apps = PreferenceManager.getDefaultSharedPreferences(context).getString("recommended_apps",
                context.getString(R.string.recommended_apps));
        return apps.isEmpty() ? new ArrayList<String>() : Arrays.asList(apps.split(";"));
    }
}
