/*
 * Wraps a JSONObject that each setter writes a single key into. Put turns the checked
 * JSONException into IllegalArgumentException so callers need no try block. The typed setters all
 * go through put.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One section of a data collection record, kept as JSON. Dates are stored in milliseconds.
 */
public class Attributes {
    /**
     * Package-private so DataCollection and MergedCollection can embed the object directly when
     * building their JSON.
     */
    final JSONObject json = new JSONObject();

    /**
     * Writing a key that already exists replaces its value. Returns this so calls can be chained.
     */
    public Attributes put(String key, Object value) {
        try {
            this.json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public void putInt(String key, int value) {
        this.put(key, value);
    }

    public void putLong(String key, long value) {
        this.put(key, value);
    }

    public void setSessionId(String sessionId) {
        this.put("session_id", sessionId);
    }

    /**
     * getTime gives milliseconds since the epoch.
     */
    public void setStartDate(Date date) {
        this.put("start_date", date.getTime());
    }

    public void setEndDate(Date date) {
        this.put("end_date", date.getTime());
    }

    public void setUploadDate(Date date) {
        this.put("upload_date", date.getTime());
    }

    /** Actions on the same page gather into an array. */
    public void addAction(String page, String action) {
        try {
            // The first action is stored as a plain string, and a second one turns it into an
            // array. For example, "Open" then "Next" gives ["Open","Next"].
            this.json.accumulate(page, action);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
