/*
 * SQLiteOpenHelper calls onCreate only for a new database file and onUpgrade when the stored
 * version is below the one passed to the constructor, so the executor alone decides the schema.
 */
package com.pridalio.android.iap.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

/**
 * Opens the database of a DatabaseExecutor: creates the tables it lists and hands upgrades to it.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    @NonNull
    private final DatabaseExecutor executor;

    DatabaseHelper(@NonNull Context context, @NonNull String dbName, int version, @NonNull DatabaseExecutor executor) {
        super(context, dbName, null, version);
        this.executor = executor;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs each table's query in the executor's list order on the database being created.
        for (Query table : executor.getTables()) {
            executor.executeOn(db, table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        executor.onUpgrade(db, oldVersion, newVersion);
    }
}
