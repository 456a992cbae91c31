package com.bridato.syncdrive.android.ui.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads from the source's inventory ("name:count:status;...") which categories the source could
 * not read for lack of permission (status 3).
 */
public class UiUtils {
    private static final Set<String> deniedOnSource = new HashSet<String>();

    public static synchronized void parsePermissions(String inventory) {
        deniedOnSource.clear();
        if (inventory == null) {
            return;
        }
        for (String entry : inventory.split("\\s*;\\s*")) {
            String[] values = entry.split("\\s*:\\s*");
            if (values.length == 3 && values[2].equals("3")) {
                deniedOnSource.add(values[0]);
            }
        }
    }

    public static synchronized boolean hasSourcePermission(String category) {
        return !deniedOnSource.contains(category);
    }
}
