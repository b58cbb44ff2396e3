/*
 * Base for table modules that share MainDatabase's connection. MainDatabase creates each subclass
 * by reflection through this two-argument constructor and drives the hooks, which by default do
 * nothing and report version 1.
 */
package com.evvetia.library.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseModule {
    public DatabaseModule(Context context, SQLiteDatabase database) {
        this.mContext = context.getApplicationContext();
        this.mDatabase = database;
    }

    public int getDBVersion() {
        return 1;
    }

    public void clearDatabase() {}

    public void onCreate() {}

    public void onUpgrade(int oldVersion) {}

    public void onDowngrade(int oldVersion) {}

    protected Context mContext;
    protected SQLiteDatabase mDatabase;
}
