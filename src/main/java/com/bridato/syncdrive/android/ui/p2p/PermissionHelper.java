/*
 * Requests this phone's missing write permissions, and sets a denied row's subtitle to say whether
 * this phone or the source lacks the permission. It uses the permission list of PermissionManager.
 */
package com.bridato.syncdrive.android.ui.p2p;

import android.app.Activity;
import android.os.Build;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.ui.adapters.MctSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for this phone's missing permissions and tells on a denied row which phone denies it.
 */
public class PermissionHelper {
    /**
     * Index-aligned with PermissionManager.PERMISSIONS: contacts goes with WRITE_CONTACTS, call
     * logs with WRITE_CALL_LOG, messages with READ_SMS.
     */
    private static final List<String> KEYS = Arrays.asList("contacts.sync", "calllogs.sync", "messages.sync");
    private final Activity activity;
    private final PermissionManager manager;

    public PermissionHelper(Activity activity, PermissionManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    /**
     * Requests only the permissions not yet granted, in one request with code 1. Below Android 6
     * nothing is requested, because permissions are granted at install there.
     */
    public void initialize() {
        List<String> missing = new ArrayList<String>();
        for (String permission : PermissionManager.PERMISSIONS) {
            if (!manager.has(permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    /**
     * A key outside KEYS gives index -1, so the text blames the source. For a listed key, the text
     * blames this phone only when its permission is missing here.
     */
    public void updateDeniedSelection(String key, MctSelection selection) {
        int index = KEYS.indexOf(key);
        boolean deniedHere = index >= 0 && !manager.has(PermissionManager.PERMISSIONS[index]);
        selection.setSubTitle(activity.getString(deniedHere ? R.string.selection_denied_here
                : R.string.selection_denied_source));
    }
}
