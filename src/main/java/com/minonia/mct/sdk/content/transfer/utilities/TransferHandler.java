package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Talks HTTP to the peer (or the cloud store): a GET whose answer is read as text or into a file.
 * Also clears the stored restore state.
 */
public final class TransferHandler {
    private TransferHandler() {
    }

    /**
     * Removes the restore counts, category end and errors from RESTORE_DETAILS. RESTORE_INPROGRESS
     * is left to the next restore, which sets it, so listeners on it see no change here.
     */
    public static void clearRestorePrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (!key.equals("RESTORE_INPROGRESS")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /** Sends the GET; the answer's code and headers are then on the connection. */
    static HttpURLConnection get(String url, int timeoutMillis, String accessToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        if (accessToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        connection.getResponseCode();
        return connection;
    }

    /** The peer's error code of the answer (header Mct-Error), or 0 when it gave none. */
    static int error(HttpURLConnection connection) {
        String error = connection.getHeaderField("Mct-Error");
        return error == null ? 0 : Integer.parseInt(error.trim());
    }

    static String text(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(connection, out, null);
        return out.toString("UTF-8");
    }

    /** Writes the answer's body into file; false (and no file) when cancelled on the way. */
    static boolean save(HttpURLConnection connection, File file, AtomicBoolean cancelled) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            if (copy(connection, out, cancelled)) {
                return true;
            }
        } finally {
            out.close();
        }
        file.delete();
        return false;
    }

    private static boolean copy(HttpURLConnection connection, OutputStream out, AtomicBoolean cancelled)
            throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
        }
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (cancelled != null && cancelled.get()) {
                    return false;
                }
                out.write(buffer, 0, n);
            }
            return true;
        } finally {
            in.close();
        }
    }
}
