/*
 * Reads debug switches from the app's default shared preferences.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;
import android.preference.PreferenceManager;

import javax.inject.Inject;

/**
 * Debug switches, read from the app's settings.
 */
public class DebugProperties {
    private final Context context;

    @Inject
    public DebugProperties(Context context) {
        this.context = context;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // Read on every call, so a changed setting applies at once; defaultValue is returned when
        // the key was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
