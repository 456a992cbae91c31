/*
 * Keeps one handler per process, created lazily by getInstance together with a random session id,
 * and uploads a merged collection. The collection is turned into UTF-8 JSON on the caller's
 * thread, then POSTed from a new thread to the URL built in the constructor.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.content.Context;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.util.LogImpl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * The data collector of a transfer session (getInstance, whose session id getSessionId gives),
 * and the upload of a merged collection as JSON to the DC server at host:port/path.
 */
public class DataCollectorHandler {
    final String logTag = DataCollectorHandler.class.getSimpleName();
    private static DataCollectorHandler instance;
    /**
     * Set once, when getInstance first creates the instance, and null before that; it is read and
     * written only under the class lock.
     */
    private static String sessionId;
    private final LogImpl log;
    private final String uploadUrl;

    public DataCollectorHandler(LogImpl log, String name, String token, DataCollection primaryCollection,
            DataCollection secondaryCollection, Context context, String host, String port, String path,
            InstrumentationManager instrumentationManager, UncaughtExceptionHelper uncaughtExceptionHelper) {
        this.log = log;
        // Plain concatenation: host "h", port "8080" and path "/dc" give "h:8080/dc", so the host
        // has to carry the scheme for new URL to accept it.
        this.uploadUrl = host + ":" + port + path;
    }

    private DataCollectorHandler() {
        this.log = new LogImpl();
        this.uploadUrl = null;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance and a single session
     * id.
     */
    public static synchronized DataCollectorHandler getInstance() {
        if (instance == null) {
            instance = new DataCollectorHandler();
            sessionId = UUID.randomUUID().toString();
        }
        return instance;
    }

    public static synchronized String getSessionId() {
        return sessionId;
    }

    /** Posts on its own thread, since the caller may be the UI thread. */
    public void upload(MergedCollection mergedCollection) {
        final byte[] body;
        try {
            body = mergedCollection.toJson().toString().getBytes("UTF-8");
        } catch (Exception e) {
            // A collection that cannot be serialized is logged and nothing is sent.
            this.log.warn(logTag, "Cannot write the collection", e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(DataCollectorHandler.this.uploadUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    // getResponseCode waits for the server's answer; any status is only logged,
                    // and a failed request is not retried.
                    DataCollectorHandler.this.log.debug(logTag, "DC upload answered %d", connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    DataCollectorHandler.this.log.warn(logTag, "DC upload failed", e);
                }
            }
        }).start();
    }
}
