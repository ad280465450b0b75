/*
 * Adds battery_state and power_source, both INTEGER defaulting to -1, to databases older than
 * version 5; otherwise returns false.
 */
package com.minetra.android.sdk.provider.migration;

import android.database.sqlite.SQLiteDatabase;

import com.minetra.android.sdk.provider.LQContract;
import com.minetra.android.sdk.provider.LQDatabaseMigration;

public class AddBatteryStateColumnMigration implements LQDatabaseMigration {
   @Override
   public boolean run(SQLiteDatabase db, int oldVersion, int newVersion) {
      boolean migrated = true;
      // Both columns share one gate, so a version 4 database gets both and a version 5 database
      // gets neither.
      if (oldVersion < 5) {
         String sql = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1",
               LQContract.Fixes.TABLE_NAME, LQContract.Fixes.BATTERY_STATE);
         db.execSQL(sql);

         sql = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1",
               LQContract.Fixes.TABLE_NAME, LQContract.Fixes.POWER_SOURCE);
         db.execSQL(sql);
      } else {
         migrated = false;
      }
      return migrated;
   }
}
