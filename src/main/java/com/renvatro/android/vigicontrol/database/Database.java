/*
 * Opens the shared database and publishes a log store built on it through a static field, so
 * open() must run before mLogRepository is used; close() closes the helper and with it the shared
 * connection.
 */
package com.renvatro.android.vigicontrol.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renvatro.android.vigicontrol.database.log.SQLiteLogAppStore;

public class Database {
    private SQLiteHelper mDbHelper;
    private final Context mContext;
	public static SQLiteLogAppStore mLogRepository;


    public Database (Context context)
    {
        this.mContext = context;
    }

    public Database open()
    {
        mDbHelper =SQLiteHelper.getInstance();
		SQLiteDatabase database =mDbHelper.getWritableDatabase();
		mLogRepository = new SQLiteLogAppStore(database);
        return this;
    }

    public void close()
    {
        mDbHelper.close();
    }
}
