/*
 * Wraps a caller-supplied SQLiteDatabase in RxJava sources. Inserts and the date-based purge
 * become Completables, and reads become Singles of LogApp lists. Both read paths share one private
 * query that sorts and optionally limits. Table and column names come from the implemented
 * LogAppSchema.
 */
package com.renvatro.android.vigicontrol.database.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvatro.android.vigicontrol.features.log.domain.LogApp;
import com.renvatro.android.vigicontrol.features.log.domain.LogAppSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Action;

/**
 * Reads and writes the log table. Each operation runs when its Completable or Single is
 * subscribed; newest entries come first.
 */
public class SQLiteLogAppStore implements LogAppSchema {

    /**
     * Entries older than this are removed by cleanOldLogs (an SQLite date modifier).
     */
    private static final String KEEP_LOGS_FOR = "-7 days";

    /**
     * Rows with the same datetime are ordered by id, higher first, so a tie still gives a stable
     * order.
     */
    private static final String ORDER_NEWEST_FIRST = SORT_DATETIME_DESC + ", " + COLUMN_ID + " DESC";

    /**
     * This class never opens or closes the database; the caller owns its lifetime.
     */
    private final SQLiteDatabase mDb;

    public SQLiteLogAppStore(SQLiteDatabase db) {
        mDb = db;
    }

    public Completable addLog(final String text) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(COLUMN_TEXT, text);
                // Only the text column is filled; id and datetime take whatever the table defines.
                // insert reports failure by returning -1 rather than throwing, and that result is
                // not checked.
                mDb.insert(LOG_TABLE, null, values);
            }
        });
    }

    public Completable cleanOldLogs() {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                // SQLite computes the cutoff as local now shifted by the bound modifier. For
                // example, a run at 10:00 removes rows whose datetime sorts before 10:00 seven
                // days earlier. The comparison is textual against datetime()'s YYYY-MM-DD HH:MM:SS
                // output.
                mDb.delete(LOG_TABLE, COLUMN_DATETIME + " < datetime('now', 'localtime', ?)",
                        new String[]{KEEP_LOGS_FOR});
            }
        });
    }

    public Single<List<LogApp>> fetchLogs(final int limit) {
        return Single.fromCallable(new Callable<List<LogApp>>() {
            @Override
            public List<LogApp> call() {
                // SQLiteDatabase.query takes LIMIT as text, so 50 becomes "50". In SQLite, 0
                // returns no rows and a negative value means no limit.
                return query(String.valueOf(limit));
            }
        });
    }

    public Single<List<LogApp>> fetchAllLogs() {
        return Single.fromCallable(new Callable<List<LogApp>>() {
            @Override
            public List<LogApp> call() {
                // A null limit leaves out the LIMIT clause, so every row is read.
                return query(null);
            }
        });
    }

    private List<LogApp> query(String limit) {
        List<LogApp> logs = new ArrayList<>();
        Cursor cursor = mDb.query(LOG_TABLE, LOG_COLUMNS, null, null, null, null, ORDER_NEWEST_FIRST, limit);
        try {
            // Indexes are looked up once before the loop. getColumnIndexOrThrow fails if
            // LOG_COLUMNS lacks either column, and the finally block still runs.
            int datetime = cursor.getColumnIndexOrThrow(COLUMN_DATETIME);
            int text = cursor.getColumnIndexOrThrow(COLUMN_TEXT);
            while (cursor.moveToNext()) {
                logs.add(new LogApp(cursor.getString(datetime), cursor.getString(text)));
            }
        } finally {
            // The cursor is closed even when reading throws, and the exception then reaches the
            // Single's subscriber.
            cursor.close();
        }
        return logs;
    }
}
