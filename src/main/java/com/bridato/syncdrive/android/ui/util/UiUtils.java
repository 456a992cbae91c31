package com.bridato.syncdrive.android.ui.util;

import com.minonia.mct.sdk.otg.OTGManager;

/**
 * Reads from the source's inventory ("name:count:status;...") which categories the source could
 * not read for lack of permission (status 3).
 */
public class UiUtils {
    private static String inventory;

    public static synchronized void parsePermissions(String inventory) {
        UiUtils.inventory = inventory;
    }

    public static synchronized boolean hasSourcePermission(String category) {
        return !OTGManager.isDenied(inventory, category);
    }
}
