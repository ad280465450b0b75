/*
 * Adds min_time (INTEGER, default 0) and min_distance (REAL, default 0) to databases older than
 * version 4, returning false when oldVersion is already 4 or more.
 */
package com.minetra.android.sdk.provider.migration;

import android.database.sqlite.SQLiteDatabase;

import com.minetra.android.sdk.provider.LQContract;
import com.minetra.android.sdk.provider.LQDatabaseMigration;

public class AddMinTimeMinDistanceColumnMigration implements LQDatabaseMigration {
   @Override
   public boolean run(SQLiteDatabase db, int oldVersion, int newVersion) {
      boolean migrated = true;
      // Both statements run under one gate; their column types differ, matching createFixesTable.
      if (oldVersion < 4) {
         String sql = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
               LQContract.Fixes.TABLE_NAME, LQContract.Fixes.MIN_TIME);
         db.execSQL(sql);

         sql = String.format("ALTER TABLE %s ADD COLUMN %s REAL DEFAULT 0",
               LQContract.Fixes.TABLE_NAME, LQContract.Fixes.MIN_DISTANCE);
         db.execSQL(sql);
      } else {
         migrated = false;
      }
      return migrated;
   }
}
