/*
 * Checks one by one whether this app holds the permissions to write contacts, call logs and
 * messages.
 */
package com.bridato.syncdrive.android.ui.p2p;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import javax.inject.Inject;

/**
 * Whether this phone lets the app write what it receives: contacts, call logs and messages.
 */
public class PermissionManager {
    /**
     * Order matters: the three has methods and PermissionHelper's KEYS pick entries by index.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_SMS};
    private final Context context;

    @Inject
    public PermissionManager(Context context) {
        this.context = context;
    }

    boolean has(String permission) {
        // In the app's own process this is the app's own grant state.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasContactsPermission() {
        return has(PERMISSIONS[0]);
    }

    public boolean hasCallLogsPermission() {
        return has(PERMISSIONS[1]);
    }

    public boolean hasMessagesPermission() {
        return has(PERMISSIONS[2]);
    }
}
