/*
 * Holds the table and column names shared by the database helper and every migration, so the
 * CREATE TABLE statement and each ALTER TABLE use the same strings.
 */
package com.minetra.android.sdk.provider;

import android.provider.BaseColumns;

public class LQContract {
   /**
    * Private so this holder of constants is never instantiated.
    */
   private LQContract() {
   }

   /**
    * Names for the fixes table; BaseColumns supplies _ID, which the helper uses as the integer
    * primary key.
    */
   public static final class Fixes implements BaseColumns {
      public static final String TABLE_NAME = "fixes";

      public static final String PROVIDER = "provider";
      public static final String LATITUDE = "latitude";
      public static final String LONGITUDE = "longitude";
      public static final String SPEED = "speed";
      public static final String ALTITUDE = "altitude";
      public static final String HORIZONTAL_ACCURACY = "horizontal_accuracy";
      public static final String BATTERY = "battery";
      public static final String BATTERY_STATE = "battery_state";
      /**
       * Not among the columns createFixesTable creates; only the version 2 migration adds it, to
       * older databases.
       */
      @Deprecated
      public static final String CHARGING = "charging";
      public static final String POWER_SOURCE = "power_source";
      public static final String FIX_SENT = "sent";
      public static final String FIX_CREATED_ON = "created_on";
      public static final String MIN_TIME = "min_time";
      public static final String MIN_DISTANCE = "min_distance";
      public static final String PROFILE = "profile";
      public static final String CURRENT_ACCESS_POINT = "current_access_point";
      public static final String NEARBY_ACCESS_POINTS = "nearby_access_points";

      private Fixes() {
      }
   }
}
