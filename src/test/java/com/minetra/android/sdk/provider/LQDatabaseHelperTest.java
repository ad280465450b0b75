package com.minetra.android.sdk.provider;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.minetra.android.sdk.Host;
import com.minetra.android.sdk.provider.LQContract.Fixes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LQDatabaseHelperTest {
   /**
    * In declaration order, because the new-install test compares the lists in order.
    */
   private static final List<String> VERSION_6_COLUMNS = Arrays.asList("_id", "provider", "latitude",
         "longitude", "speed", "altitude", "horizontal_accuracy", "battery", "battery_state",
         "power_source", "sent", "created_on", "min_time", "min_distance", "profile",
         "current_access_point", "nearby_access_points");

   /** The columns that each version from 2 on added to version 1's table. */
   private static final String[][] ADDED_IN_VERSION = {
         { "charging INTEGER" },
         { "current_access_point TEXT", "nearby_access_points TEXT" },
         { "min_time INTEGER", "min_distance REAL" },
         { "battery_state INTEGER", "power_source INTEGER" },
   };

   private static List<String> columns(SQLiteDatabase db) {
      final List<String> columns = new ArrayList<String>();
      final Cursor c = db.rawQuery("PRAGMA table_info(fixes)", null);
      while (c.moveToNext()) {
         columns.add(c.getString(c.getColumnIndexOrThrow("name")));
      }
      c.close();
      return columns;
   }

   @Test
   public void newInstallCreatesTheFixesTableAtVersion6() {
      final SQLiteDatabase db = new LQDatabaseHelper(Host.app()).getWritableDatabase();

      // The helper opens "minetra.sdk.db" in the app's database directory.
      assertEquals(Host.app().getDatabasePath("minetra.sdk.db").getPath(), db.getPath());
      assertEquals(6, db.getVersion());
      assertEquals(VERSION_6_COLUMNS, columns(db));
      db.close();
   }

   @Test
   public void upgradeFromEachVersionKeepsTheRowsAndGainsEveryColumn() {
      // Each pass deletes the file, rebuilds it as that version wrote it, and lets the helper
      // upgrade it to 6.
      for (int version = 1; version <= 5; version++) {
         final String name = "minetra.sdk.db";
         Host.app().deleteDatabase(name);
         final SQLiteDatabase old = Host.app().openOrCreateDatabase(name, 0, null);
         old.execSQL("CREATE TABLE fixes (_id INTEGER PRIMARY KEY, provider TEXT, latitude REAL,"
               + " longitude REAL, speed REAL, altitude REAL, horizontal_accuracy REAL, battery INTEGER,"
               + " sent BOOLEAN DEFAULT 0, created_on INTEGER)");
         // For version 1, this loop does not run.
         for (int added = 2; added <= version; added++) {
            for (String column : ADDED_IN_VERSION[added - 2]) {
               old.execSQL("ALTER TABLE fixes ADD COLUMN " + column);
            }
         }
         // A row written under the old schema, to check that the upgrade keeps it.
         old.execSQL("INSERT INTO fixes (provider, latitude, sent) VALUES (?, ?, ?)",
               new Object[] { "gps", 45.5, 1 });
         // Writes the user_version that the helper upgrades from.
         old.setVersion(version);
         old.close();

         final SQLiteDatabase db = new LQDatabaseHelper(Host.app()).getWritableDatabase();
         final List<String> expected = new ArrayList<String>(VERSION_6_COLUMNS);
         // An upgraded table keeps version 2's "charging" column, which a new install lacks: 18
         // columns instead of 17.
         expected.add("charging");
         final List<String> columns = columns(db);
         assertEquals("from version " + version, expected.size(), columns.size());
         // Size plus containsAll, since ALTER TABLE appends columns in a different order than a
         // new install.
         assertEquals("from version " + version, true, columns.containsAll(expected));
         // In SQLite, || yields NULL if any operand is NULL. The empty trailing field therefore
         // requires old rows to get an empty string as profile, not NULL.
         assertEquals("gps|45.5|1|", DatabaseUtils.stringForQuery(db,
               "SELECT provider||'|'||latitude||'|'||sent||'|'||profile FROM fixes", null));
         db.close();
      }
   }
}
