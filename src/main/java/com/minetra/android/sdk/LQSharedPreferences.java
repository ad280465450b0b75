package com.minetra.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The Minetra SDK's settings, kept in the app's default {@link SharedPreferences}. An app changes
 * them by writing the keys below to {@link PreferenceManager#getDefaultSharedPreferences(Context)}.
 */
public class LQSharedPreferences {
   /** The device's push messaging (GCM/C2DM) registration token. */
   public static final String KEY_PUSH_TOKEN = "com.minetra.sdk.prefs.PUSH_TOKEN";

   /** Whether the SDK posts a notification for a push message (boolean, default true). */
   public static final String KEY_PUSH_NOTIFICATION_HANDLING = "com.minetra.sdk.prefs.PUSH_NOTIFICATION_HANDLING";

   /** The name of the drawable shown in push notifications (string, default {@link #DEFAULT_PUSH_ICON}). */
   public static final String KEY_PUSH_ICON = "com.minetra.sdk.prefs.PUSH_ICON";

   /** Whether push notifications may vibrate (boolean, default true). */
   public static final String KEY_VIBRATE = "com.minetra.sdk.prefs.VIBRATE";

   /** The current {@link LQTracker.LQTrackerProfile}, by name (default OFF). */
   public static final String KEY_TRACKER_PROFILE = "com.minetra.sdk.prefs.TRACKER_PROFILE";

   /** The base address of the Minetra server, such as "https://host:port" (no default). */
   public static final String KEY_SERVER_URL = "com.minetra.sdk.prefs.SERVER_URL";

   /** The drawable that the SDK ships for push notifications. */
   public static final String DEFAULT_PUSH_ICON = "lq_push_icon";

   /**
    * Only static members; never instantiated.
    */
   private LQSharedPreferences() {
   }

   private static SharedPreferences prefs(Context context) {
      return PreferenceManager.getDefaultSharedPreferences(context);
   }

   public static boolean setPushToken(Context context, String token) {
      // commit() writes synchronously and returns whether the value was stored, so callers can
      // check the result.
      return prefs(context).edit().putString(KEY_PUSH_TOKEN, token).commit();
   }

   public static boolean removePushToken(Context context) {
      return prefs(context).edit().remove(KEY_PUSH_TOKEN).commit();
   }

   public static boolean isPushNotificationHandlingEnabled(Context context) {
      // Reads true while the app has never written the key.
      return prefs(context).getBoolean(KEY_PUSH_NOTIFICATION_HANDLING, true);
   }

   public static String getPushIcon(Context context) {
      return prefs(context).getString(KEY_PUSH_ICON, DEFAULT_PUSH_ICON);
   }

   public static boolean shouldVibrate(Context context) {
      return prefs(context).getBoolean(KEY_VIBRATE, true);
   }

   public static LQTracker.LQTrackerProfile getTrackerProfile(Context context) {
      // An unset key reads as OFF. A stored name that matches no profile makes valueOf throw
      // IllegalArgumentException.
      return LQTracker.LQTrackerProfile.valueOf(prefs(context).getString(KEY_TRACKER_PROFILE,
            LQTracker.LQTrackerProfile.OFF.name()));
   }

   public static boolean setTrackerProfile(Context context, LQTracker.LQTrackerProfile profile) {
      return prefs(context).edit().putString(KEY_TRACKER_PROFILE, profile.name()).commit();
   }

   public static String getServerUrl(Context context) {
      // Null while the app has set no server; the service then sends nothing.
      return prefs(context).getString(KEY_SERVER_URL, null);
   }
}
