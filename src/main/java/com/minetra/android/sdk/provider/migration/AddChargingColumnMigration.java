/*
 * Adds the charging column, an INTEGER defaulting to -1, to databases older than version 2;
 * returns false for any later starting version.
 */
package com.minetra.android.sdk.provider.migration;

import android.database.sqlite.SQLiteDatabase;

import com.minetra.android.sdk.provider.LQContract;
import com.minetra.android.sdk.provider.LQDatabaseMigration;

public class AddChargingColumnMigration implements LQDatabaseMigration {
   @Override
   public boolean run(SQLiteDatabase db, int oldVersion, int newVersion) {
      boolean migrated = true;
      // Only oldVersion 1 or lower qualifies; newVersion is not consulted.
      if (oldVersion < 2) {
         String sql = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1",
               LQContract.Fixes.TABLE_NAME, LQContract.Fixes.CHARGING);
         db.execSQL(sql);
      } else {
         migrated = false;
      }
      return migrated;
   }
}
