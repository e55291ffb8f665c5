/*
 * Keeps one process-wide SQLiteOpenHelper for the local database file at schema version 3 and
 * hands out its writable database. open must run before getDatabase, which returns null until
 * then. open builds the helper only once, opens the database so that table creation or upgrade
 * runs at that moment, then closes that first handle. Every method synchronizes on the class, so
 * building the helper and looking it up cannot interleave.
 */
package com.milevo.mobill.api.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.milevo.mobill.util.Logger;

import java.lang.reflect.Method;

public class RepositoryMaster {

    private static RepositoryOpenHelper mOpenHelper = null;

    /**
     * Before open has built the helper this returns null, so callers must check for null;
     * afterwards it asks the helper for the writable database, which the helper reopens if it was
     * closed.
     */
    static synchronized SQLiteDatabase getDatabase() {
        if (mOpenHelper == null) {
            return null;
        }
        return mOpenHelper.getWritableDatabase();
    }

    private static final String DB_NAME = "mobill.db";
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which rebuilds the
     * purchase log table.
     */
    private static final int DB_VERSION = 3;

    public static synchronized void open(Context context) {
        if (mOpenHelper == null) {
            Logger.v("local DB make and open start");

            try {
                mOpenHelper = new RepositoryOpenHelper(context, DB_NAME, null, DB_VERSION);
                // Opening here makes the helper run onCreate or onUpgrade now, not on the first
                // later getDatabase call.
                SQLiteDatabase newSQLiteDatabase = mOpenHelper.getWritableDatabase();
                Logger.d("Database is exists, path = %s", newSQLiteDatabase.getPath());
                close(newSQLiteDatabase);

                // getDatabaseName() is looked up by reflection because it only exists on API level 14+
                Class<RepositoryOpenHelper> clazz = (Class<RepositoryOpenHelper>) mOpenHelper.getClass();
                Method getDatabaseNameMethod = clazz.getMethod("getDatabaseName");
                String dbName = (String)getDatabaseNameMethod.invoke(mOpenHelper);
                Logger.d("Initilize database, dbName = %s", dbName);
            } catch (Exception e) {
                Logger.d("Could not read database name. getDatabaseName() method is available higher API Level 14.");
            }
        }
    }

    /**
     * A null or already closed database is skipped, so a second call with the same handle does
     * nothing.
     */
    static synchronized void close(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

}
