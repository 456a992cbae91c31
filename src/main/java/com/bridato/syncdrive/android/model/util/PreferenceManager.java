package com.bridato.syncdrive.android.model.util;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's preference access as the transfer screens receive it by injection.
 */
@Singleton
public class PreferenceManager {

    @Inject
    public PreferenceManager() {
    }
}
