/*
 * Builds status intents on one fixed action and sends them through the SDK's broadcast manager.
 * sendStatus, sendUpdate and send differ only in name: each reaches sendRestoreDetails with just a
 * status. sendStatusMessage and sendProgress add a message, a category and details, so every
 * broadcast is assembled in one place.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.content.Context;
import android.content.Intent;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

/**
 * Status broadcasts to the app that launched the transfer (and to the DC listener), on
 * com.minonia.mct.android.ui.launcher.StatusUpdateReceiver. Extras: STATUS (int), STATUS_MESSAGE,
 * CATEGORY, and RESTORE_DETAILS as "name:totalFiles:completedFiles:totalBytes:completedBytes;...".
 */
public final class MctUpdateBroadcast {
    public static final String ACTION = "com.minonia.mct.android.ui.launcher.StatusUpdateReceiver";

    private MctUpdateBroadcast() {
    }

    public static void sendStatus(Context context, int status) {
        sendRestoreDetails(context, status, null, null, null);
    }

    public static void sendUpdate(Context context, int status) {
        sendStatus(context, status);
    }

    public static void send(Context context, int status) {
        sendUpdate(context, status);
    }

    public static void sendStatusMessage(Context context, int status, String message) {
        sendRestoreDetails(context, status, null, null, message);
    }

    public static void sendProgress(Context context, int status, RestoreDetails details, String category,
            String message) {
        sendRestoreDetails(context, status, details, category, message);
    }

    /**
     * Null arguments leave their extra out entirely, so a receiver can tell a missing value from
     * an empty one by hasExtra.
     */
    public static void sendRestoreDetails(Context context, int status, RestoreDetails details, String category,
            String message) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("STATUS", status);
        if (message != null) {
            intent.putExtra("STATUS_MESSAGE", message);
        }
        if (category != null) {
            intent.putExtra("CATEGORY", category);
        }
        if (details != null) {
            // Each category adds five colon-separated fields and a closing semicolon, so two
            // categories give "contacts.sync:10:4:2048:512;photos.sync:3:3:900:900;" with a
            // trailing separator, and details with no categories give an empty string.
            StringBuilder sb = new StringBuilder();
            for (ItemCategory c : details.getCategories()) {
                sb.append(c.getName()).append(':').append(c.getTotalFiles()).append(':')
                        .append(c.getCompletedFiles()).append(':').append(c.getTotalBytes()).append(':')
                        .append(c.getCompletedBytes()).append(';');
            }
            intent.putExtra("RESTORE_DETAILS", sb.toString());
        }
        // The intent has no target component; delivery depends on receivers registered for ACTION.
        MCTBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
