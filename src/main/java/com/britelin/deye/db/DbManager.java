/*
 * Keeps one SQLiteOpenHelper per process for deye.db. getInstance creates it lazily under the
 * class lock. onCreate then runs the users and notifications CREATE_TABLE statements when the file
 * is first opened.
 */
package com.britelin.deye.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one database of the app, holding the users and notifications tables.
 */
public class DbManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "deye.db";
    private static final int DB_VERSION = 1;

    private static DbManager instance;

    private DbManager(Context context) {
        // Using the application context keeps the long-lived singleton from holding on to an
        // activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    public static synchronized DbManager getInstance(Context context) {
        if (instance == null)
            instance = new DbManager(context);
        return instance;
    }

    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(User.CREATE_TABLE);
        db.execSQL(Notification.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising DB_VERSION re-runs the create statements on the existing file, and no table is
        // dropped here.
        onCreate(db);
    }
}
