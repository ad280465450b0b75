/*
 * Adds current_access_point, TEXT defaulting to an empty string, to databases older than version
 * 3; otherwise returns false.
 */
package com.minetra.android.sdk.provider.migration;

import android.database.sqlite.SQLiteDatabase;

import com.minetra.android.sdk.provider.LQContract;
import com.minetra.android.sdk.provider.LQDatabaseMigration;

public class AddCurrentAccessPointColumnMigration implements LQDatabaseMigration {
   @Override
   public boolean run(SQLiteDatabase db, int oldVersion, int newVersion) {
      boolean migrated = true;
      // Shares the version 3 gate with the nearby access points migration, so both run on an
      // upgrade from 1 or 2.
      if (oldVersion < 3) {
         String sql = String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''",
               LQContract.Fixes.TABLE_NAME, LQContract.Fixes.CURRENT_ACCESS_POINT);
         db.execSQL(sql);
      } else {
         migrated = false;
      }
      return migrated;
   }
}
