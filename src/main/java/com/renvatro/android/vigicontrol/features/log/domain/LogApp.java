package com.renvatro.android.vigicontrol.features.log.domain;

/**
 * One row of the log table (LogAppSchema): its local date-time and text.
 */
public class LogApp {

    private String datetime;
    private String text;

    public LogApp(String datetime, String text) {
        this.datetime = datetime;
        this.text = text;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getText() {
        return text;
    }
}
