/*
 * Opens the SDK's SQLite database and keeps the fixes table schema current. A new install gets the
 * full schema from onCreate in one statement. An existing file at a lower version goes through
 * onUpgrade, which passes the version numbers to every migration in a fixed order.
 */
package com.minetra.android.sdk.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.minetra.android.sdk.provider.migration.AddBatteryStateColumnMigration;
import com.minetra.android.sdk.provider.migration.AddChargingColumnMigration;
import com.minetra.android.sdk.provider.migration.AddCurrentAccessPointColumnMigration;
import com.minetra.android.sdk.provider.migration.AddMinTimeMinDistanceColumnMigration;
import com.minetra.android.sdk.provider.migration.AddNearbyAccessPointColumnMigration;
import com.minetra.android.sdk.provider.migration.AddProfileColumnMigration;

/**
 * Manages the {@link com.minetra.android.sdk.provider.LQContract} database.
 */
public class LQDatabaseHelper extends SQLiteOpenHelper {

   private static final String LQ_DB_NAME = "minetra.sdk.db";
   /**
    * Raising this makes SQLiteOpenHelper call onUpgrade on existing files. A new column then needs
    * both a migration gated on the old version and a matching entry in createFixesTable, since
    * onCreate never runs the migrations.
    */
   private static final int LQ_DB_VERSION = 6;

   /**
    * Run in this order on every upgrade. Each one skips itself unless oldVersion predates its
    * column, so SQLite never sees a column added twice. Example: upgrading from 3 to 6 adds
    * min_time, min_distance, battery_state, power_source and profile, while the first three
    * entries return false.
    */
   private LQDatabaseMigration[] mMigrations = new LQDatabaseMigration[] {
         new AddChargingColumnMigration(),
         new AddCurrentAccessPointColumnMigration(),
         new AddNearbyAccessPointColumnMigration(),
         new AddMinTimeMinDistanceColumnMigration(),
         new AddBatteryStateColumnMigration(),
         new AddProfileColumnMigration()
   };

   public LQDatabaseHelper(Context context) {
      super(context, LQ_DB_NAME, null, LQ_DB_VERSION);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      createFixesTable(db);
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      runMigrations(db, oldVersion, newVersion);
   }

   private void runMigrations(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Return values are ignored, and the migrations shown test only oldVersion, not newVersion.
      for (LQDatabaseMigration migration : mMigrations) {
         migration.run(db, oldVersion, newVersion);
      }
   }

   private void createFixesTable(SQLiteDatabase db) {
      // Each %s is filled by position: the table name, then 17 columns. The type lines and the
      // argument list must stay in the same order. The defaults match those the migrations add, so
      // new and upgraded tables agree.
      db.execSQL(String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                  "%s INTEGER PRIMARY KEY," +
                  "%s TEXT DEFAULT ''," +
                  "%s REAL DEFAULT 0," +
                  "%s REAL DEFAUlT 0," +
                  "%s REAL DEFAULT 0," +
                  "%s REAL DEFAULT 0," +
                  "%s REAL DEFAULT 0," +
                  "%s INTEGER DEFAULT -1," +
                  "%s INTEGER DEFAULT -1," +
                  "%s INTEGER DEFAULT -1," +
                  "%s BOOLEAN DEFAULT 0," +
                  "%s INTEGER DEFAULT 0," +
                  "%s INTEGER DEFAULT 0," +
                  "%s REAL DEFAULT 0," +
                  "%s TEXT DEFAULT ''," +
                  "%s TEXT DEFAULT ''," +
                  "%s TEXT DEFAULT ''" +
                  ");",
            LQContract.Fixes.TABLE_NAME,
            BaseColumns._ID,
            LQContract.Fixes.PROVIDER,
            LQContract.Fixes.LATITUDE,
            LQContract.Fixes.LONGITUDE,
            LQContract.Fixes.SPEED,
            LQContract.Fixes.ALTITUDE,
            LQContract.Fixes.HORIZONTAL_ACCURACY,
            LQContract.Fixes.BATTERY,
            LQContract.Fixes.BATTERY_STATE,
            LQContract.Fixes.POWER_SOURCE,
            LQContract.Fixes.FIX_SENT,
            LQContract.Fixes.FIX_CREATED_ON,
            LQContract.Fixes.MIN_TIME,
            LQContract.Fixes.MIN_DISTANCE,
            LQContract.Fixes.PROFILE,
            LQContract.Fixes.CURRENT_ACCESS_POINT,
            LQContract.Fixes.NEARBY_ACCESS_POINTS));
   }
}
