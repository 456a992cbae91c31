/*
 * Adds named setters for the feedback keys. Each one goes through put and so replaces any earlier
 * value under the same key.
 */
package com.minonia.p2p.containers.datacollector;

/**
 * The in-app feedback section of a data collection.
 */
public class Feedback extends Attributes {
    public void setStatus(String status) {
        this.put("status", status);
    }

    public void setAppVersion(String appVersion) {
        this.put("app_version", appVersion);
    }

    /**
     * Writes "token" into this section only, apart from the collection's own token.
     */
    public void setToken(String token) {
        this.put("token", token);
    }

    public void setDeviceRole(String deviceRole) {
        this.put("device_role", deviceRole);
    }

    public void setSurveyVersion(String surveyVersion) {
        this.put("survey_version", surveyVersion);
    }

    public void setAnswers(String answers) {
        this.put("answers", answers);
    }

    public void setComment(String comment) {
        this.put("comment", comment);
    }

    /**
     * Stores any int under the caller's key, for values with no named setter.
     */
    public void putValue(String key, int value) {
        this.put(key, value);
    }
}
