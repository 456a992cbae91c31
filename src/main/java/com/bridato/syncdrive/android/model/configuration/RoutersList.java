package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Collections;

import javax.inject.Inject;

/**
 * The Wi-Fi networks (SSIDs, a settings list) on which the transfer size limit applies.
 */
public class RoutersList {
    private final Context context;

    @Inject
    public RoutersList(Context context) {
        this.context = context;
    }

    public boolean isWhitelisted(String ssid) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("whitelisted_ssids", Collections.<String>emptySet()).contains(ssid);
    }
}
