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
}
