/*
 * Reads and writes typed values in the private "mct_preferences" shared preferences file, held as
 * one singleton.
 */
package com.minonia.storage.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's own settings (recommendation and feedback state), kept in shared preferences.
 */
@Singleton
public class PreferencesEndPoint {
    private final SharedPreferences preferences;

    @Inject
    public PreferencesEndPoint(Context context) {
        // The application context ties the preferences to the app, not to the caller's component.
        preferences = context.getApplicationContext().getSharedPreferences("mct_preferences", Context.MODE_PRIVATE);
    }

    public void putInt(String key, int value) {
        // apply changes memory at once and writes to disk in the background, so a get right after
        // sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Returns false when the key was never stored.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }
}
