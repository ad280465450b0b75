/*
 * One schema step; run reports whether it altered the database.
 */
package com.minetra.android.sdk.provider;

import android.database.sqlite.SQLiteDatabase;

public interface LQDatabaseMigration {
   boolean run(SQLiteDatabase db, int oldVersion, int newVersion);
}
