/*
 * Gathers the sections of one session's record, each an Attributes object that callers fill
 * through the getters. toJson nests every section's JSON under a fixed key, next to the token.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data collected about one transfer session, in sections.
 */
public class DataCollection {
    private final Attributes session = new Attributes();
    private final Attributes transfer = new Attributes();
    private final Attributes result = new Attributes();
    private final Attributes summary = new Attributes();
    private final Attributes userActions = new Attributes();
    /**
     * Written out under the "feedback" key, separate from the plain Attributes sections.
     */
    private final Feedback feedback = new Feedback();
    /**
     * With a null token, JSONObject.put drops the key, so toJson then has no "token" entry.
     */
    private String token;

    public Attributes getSession() {
        return this.session;
    }

    public Attributes getTransfer() {
        return this.transfer;
    }

    /**
     * Returns the same object as getTransfer, so writes through either one land in the "transfer"
     * section.
     */
    public Attributes getTransferAttributes() {
        return this.transfer;
    }

    public Attributes getResult() {
        return this.result;
    }

    public Attributes getSummary() {
        return this.summary;
    }

    public Attributes getUserActions() {
        return this.userActions;
    }

    public Feedback getFeedback() {
        return this.feedback;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Built fresh on each call, so it shows the sections as they are at that moment.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("token", this.token).put("session", this.session.json)
                .put("transfer", this.transfer.json).put("result", this.result.json)
                .put("summary", this.summary.json).put("user_actions", this.userActions.json)
                .put("feedback", this.feedback.json);
    }
}
