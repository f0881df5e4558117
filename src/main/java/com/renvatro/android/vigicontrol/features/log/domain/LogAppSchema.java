/*
 * Defines the SQL table, column names, creation statement and sort order for stored log entries as
 * string constants, for use by the database layer.
 */
package com.renvatro.android.vigicontrol.features.log.domain;

/**
 * LogApp Schema. Table and column definitions of the LOG database table.
 */
public interface LogAppSchema {
    String LOG_TABLE = "log";

    String COLUMN_ID = "id";
    String COLUMN_DATETIME = "dateandtime";
    String COLUMN_TEXT = "logtext";

    /**
     * Sorts by date-time descending, newest entries first.
     */
    String SORT_DATETIME_DESC = COLUMN_DATETIME + " DESC";

    /**
     * An id is assigned automatically, and dateandtime defaults to the local time of insertion
     * when an insert omits it.
     */
    String LOG_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + LOG_TABLE + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_TEXT + " TEXT NOT NULL, " +
            COLUMN_DATETIME + " DATETIME DEFAULT (datetime('now','localtime'))" +
            ")";

    String[] LOG_COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_DATETIME,
            COLUMN_TEXT
    };

}
