package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.util.LogImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Gathers a hidden run's data-collection records: the launcher's DC records (COMMAND_ID 9 on
 * com.minonia.mct.transferCommand, and launcher_dc_event) and the status updates. The helper's
 * TRANSFER_END record or an "Abandoned" record uploads them, as one JSON array, to the address of
 * the UPLOAD_SERVER record; HeadlessMCTHelperRoot.isDcUploadPending is true from that record until
 * the upload has ended.
 */
public class DCEventsLListener extends BroadcastReceiver {
    final String logTag = DCEventsLListener.class.getSimpleName();
    private final JSONArray records = new JSONArray();
    private boolean otgTransfer = false;
    private String uploadServer = null;
    private LogImpl log = new LogImpl();

    public void setLog(LogImpl log) {
        this.log = log;
    }

    public void setOtgTransfer(boolean otgTransfer) {
        this.otgTransfer = otgTransfer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject record;
        try {
            if (MctUpdateBroadcast.ACTION.equals(intent.getAction())) {
                record = new JSONObject().put("DC_RECORD_TYPE", "STATUS_UPDATE");
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    record.put(key, extras.get(key));
                }
            } else if (intent.getIntExtra("COMMAND_ID", 9) == 9) {
                record = new JSONObject(intent.getStringExtra("DC_RECORD_DETAILS"));
            } else {
                return;
            }
            record.put("OTG_TRANSFER", otgTransfer).put("TIME", System.currentTimeMillis());
        } catch (Exception e) {
            log.e(logTag, "DC record not read: %s", intent, e);
            return;
        }
        records.put(record);
        String type = record.optString("DC_RECORD_TYPE");
        if (type.equals("UPLOAD_SERVER_EVENT")) {
            uploadServer = record.optString("UPLOAD_SERVER");
            HeadlessMCTHelperRoot.dcUploadPending = true;
        } else if (uploadServer != null && (type.equals("TRANSFER_END") || type.equals("Abandoned"))) {
            upload(context.getApplicationContext(), uploadServer, records.toString(), type.equals("TRANSFER_END"));
        }
    }

    private void upload(final Context context, final String server, final String body, final boolean transferEnd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    } finally {
                        out.close();
                    }
                    log.d(logTag, "DC upload to %s: HTTP %d", server, connection.getResponseCode());
                } catch (IOException e) {
                    log.e(logTag, "DC upload to %s failed", server, e);
                }
                HeadlessMCTHelperRoot.dcUploadPending = false;
                // A transfer or restore that ended while the upload was pending left the service
                // running: this change of RESTORE_INPROGRESS (a missing key reads "NO") lets the
                // restore-prefs listener stop it now. A transfer end without a restore state gets
                // "NO", so that it changes too.
                SharedPreferences prefs = context.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
                String restoreStatus = prefs.getString("RESTORE_INPROGRESS", null);
                if ("NO".equalsIgnoreCase(restoreStatus)) {
                    prefs.edit().remove("RESTORE_INPROGRESS").commit();
                } else if (transferEnd && restoreStatus == null) {
                    prefs.edit().putString("RESTORE_INPROGRESS", "NO").commit();
                }
            }
        }).start();
    }
}
