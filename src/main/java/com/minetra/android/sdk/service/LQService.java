package com.minetra.android.sdk.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.minetra.android.sdk.LQSharedPreferences;
import com.minetra.android.sdk.LQTracker.LQTrackerProfile;
import com.minetra.android.sdk.provider.LQContract.Fixes;
import com.minetra.android.sdk.provider.LQDatabaseHelper;
import com.minetra.android.sdk.receiver.LQBroadcastReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Minetra SDK's background service. The SDK's receivers start it with one of its actions: it
 * tracks the device's location with the current {@link LQTrackerProfile}, keeps every fix in the
 * {@link LQDatabaseHelper} database, uploads the fixes not yet sent and the push token to the
 * Minetra server, and tells the app through the broadcasts of {@link LQBroadcastReceiver}.
 */
public class LQService extends Service implements LocationListener {
   private static final String TAG = "LQService";

   private static final String ACTION_UPLOAD_BATCHED_LOCATIONS = "com.minetra.sdk.action.UPLOAD_BATCHED_LOCATIONS";
   private static final String ACTION_REQUEST_LOCATION_FIX = "com.minetra.sdk.action.REQUEST_LOCATION_FIX";
   private static final String ACTION_SEND_PUSH_TOKEN = "com.minetra.sdk.action.SEND_PUSH_TOKEN";
   private static final String ACTION_SET_TRACKER_PROFILE = "com.minetra.sdk.action.SET_TRACKER_PROFILE";
   private static final String EXTRA_C2DM_TOKEN = "com.minetra.sdk.extra.C2DM_TOKEN";
   private static final String EXTRA_PROFILE = "com.minetra.sdk.extra.PROFILE";

   /**
    * One thread runs uploads and token posts in order. Each upload queries the unsent rows only
    * after the previous one has marked its rows, so two uploads never send the same rows.
    */
   private final ExecutorService mNetwork = Executors.newSingleThreadExecutor();
   private LQDatabaseHelper mDatabase;
   private LocationManager mLocationManager;
   private boolean mTracking;

   @Override
   public void onCreate() {
      super.onCreate();
      mDatabase = new LQDatabaseHelper(this);
      mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
   }

   @Override
   public void onDestroy() {
      // Stops location callbacks first, so no fix is inserted into the database that is closed
      // below.
      mLocationManager.removeUpdates(this);
      mNetwork.shutdown();
      mDatabase.close();
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A sticky restart delivers a null intent. Its null action matches no branch, so nothing
      // runs.
      final String action = intent == null ? null : intent.getAction();
      if (ACTION_UPLOAD_BATCHED_LOCATIONS.equals(action)) {
         uploadBatchedLocations();
      } else if (ACTION_REQUEST_LOCATION_FIX.equals(action)) {
         // While the tracker runs, its updates bring the new fix; a single request would replace them.
         final String provider = getBestProvider();
         // The provider is null when no provider is enabled.
         if (!mTracking && provider != null) {
            mLocationManager.requestSingleUpdate(provider, this, null);
         }
      } else if (ACTION_SEND_PUSH_TOKEN.equals(action)) {
         sendPushToken(intent.getStringExtra(EXTRA_C2DM_TOKEN));
      } else if (ACTION_SET_TRACKER_PROFILE.equals(action)) {
         setTrackerProfile((LQTrackerProfile) intent.getSerializableExtra(EXTRA_PROFILE));
      }
      // If the system kills the service, it restarts it with a null intent.
      return START_STICKY;
   }

   private String getBestProvider() {
      return mLocationManager.getBestProvider(new Criteria(), true);
   }

   private void setTrackerProfile(LQTrackerProfile newProfile) {
      // Read before the write, so the broadcast carries both the previous and the new profile.
      final LQTrackerProfile oldProfile = LQSharedPreferences.getTrackerProfile(this);
      LQSharedPreferences.setTrackerProfile(this, newProfile);

      // Removing first makes a profile change replace the request instead of adding a second one;
      // switching to OFF just stops updates.
      mLocationManager.removeUpdates(this);
      final String provider = getBestProvider();
      // False under OFF or with no enabled provider. It lets REQUEST_LOCATION_FIX ask for single
      // fixes.
      mTracking = newProfile != LQTrackerProfile.OFF && provider != null;
      if (mTracking) {
         mLocationManager.requestLocationUpdates(provider, newProfile.getMinTime(),
               newProfile.getMinDistance(), this);
      }

      final Intent changed = new Intent(LQBroadcastReceiver.ACTION_TRACKER_PROFILE_CHANGED);
      changed.putExtra(LQBroadcastReceiver.EXTRA_OLD_PROFILE, oldProfile);
      changed.putExtra(LQBroadcastReceiver.EXTRA_NEW_PROFILE, newProfile);
      sendBroadcast(changed);
   }

   @Override
   public void onLocationChanged(Location location) {
      // The profile in force when the fix arrives is stored with the row, together with its
      // limits.
      final LQTrackerProfile profile = LQSharedPreferences.getTrackerProfile(this);
      final ContentValues values = new ContentValues();
      values.put(Fixes.PROVIDER, location.getProvider());
      values.put(Fixes.LATITUDE, location.getLatitude());
      values.put(Fixes.LONGITUDE, location.getLongitude());
      values.put(Fixes.SPEED, location.getSpeed());
      values.put(Fixes.ALTITUDE, location.getAltitude());
      values.put(Fixes.HORIZONTAL_ACCURACY, location.getAccuracy());
      // New rows start unsent, so the next upload picks them up.
      values.put(Fixes.FIX_SENT, false);
      // Uses the fix's own time, not the time it is stored.
      values.put(Fixes.FIX_CREATED_ON, location.getTime());
      values.put(Fixes.PROFILE, profile.name());
      values.put(Fixes.MIN_TIME, profile.getMinTime());
      values.put(Fixes.MIN_DISTANCE, profile.getMinDistance());

      // With a null receiver, this returns the last sticky battery intent without registering
      // anything. It is null if none was ever sent, and the three battery columns then stay unset.
      // A missing extra stores -1.
      final Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (battery != null) {
         values.put(Fixes.BATTERY, battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
         values.put(Fixes.BATTERY_STATE, battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
         values.put(Fixes.POWER_SOURCE, battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
      }

      final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      final WifiInfo current = wifi.getConnectionInfo();
      if (current != null && current.getBSSID() != null) {
         values.put(Fixes.CURRENT_ACCESS_POINT, current.getBSSID());
      }
      final List<ScanResult> results = wifi.getScanResults();
      if (results != null) {
         final List<String> nearby = new ArrayList<String>();
         for (ScanResult result : results) {
            nearby.add(result.BSSID);
         }
         // Comma-joined BSSIDs, in scan order, with duplicates kept. An empty scan list stores "".
         values.put(Fixes.NEARBY_ACCESS_POINTS, TextUtils.join(",", nearby));
      }

      // Stored before the broadcast, so a receiver that queries the table finds the new row.
      mDatabase.getWritableDatabase().insert(Fixes.TABLE_NAME, null, values);

      final Intent changed = new Intent(LQBroadcastReceiver.ACTION_LOCATION_CHANGED);
      changed.putExtra(LQBroadcastReceiver.EXTRA_LOCATION, location);
      sendBroadcast(changed);
   }

   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {
   }

   @Override
   public void onProviderEnabled(String provider) {
   }

   @Override
   public void onProviderDisabled(String provider) {
   }

   /**
    * The server's address; null, with a warning, while the app has set none.
    */
   private String getServerUrl() {
      final String server = LQSharedPreferences.getServerUrl(this);
      if (server == null) {
         Log.w(TAG, "No Minetra server is set: nothing is sent to it.");
      }
      return server;
   }

   /**
    * Posts the fixes not yet sent to the server, off the main thread, and marks them sent once the
    * server has accepted them.
    */
   private void uploadBatchedLocations() {
      // Read on the calling thread when the task is queued, so changing the setting later does not
      // change where this task posts.
      final String server = getServerUrl();
      if (server == null) {
         return;
      }
      mNetwork.execute(new Runnable() {
         @Override
         public void run() {
            final SQLiteDatabase db = mDatabase.getWritableDatabase();
            final JSONArray fixes = new JSONArray();
            final List<String> ids = new ArrayList<String>();
            // Ordered by _id, so the JSON array keeps insertion order.
            final Cursor c = db.query(Fixes.TABLE_NAME, null, Fixes.FIX_SENT + " = ?",
                  new String[] { "0" }, null, null, BaseColumns._ID);
            try {
               while (c.moveToNext()) {
                  ids.add(c.getString(c.getColumnIndexOrThrow(BaseColumns._ID)));
                  fixes.put(toJson(c));
               }
            } catch (JSONException e) {
               Log.w(TAG, "Could not write a fix as JSON!", e);
               return;
            } finally {
               c.close();
            }

            // No unsent rows means no request and no broadcast. A failed post leaves the rows
            // unsent for the next upload.
            if (ids.isEmpty() || !post(server + "/fixes", fixes.toString())) {
               return;
            }

            final ContentValues sent = new ContentValues();
            sent.put(Fixes.FIX_SENT, true);
            // One transaction marks all the rows together and commits once instead of once per
            // row.
            db.beginTransaction();
            try {
               // Only the ids read above are marked, so fixes inserted while the post ran stay
               // unsent.
               for (String id : ids) {
                  db.update(Fixes.TABLE_NAME, sent, BaseColumns._ID + " = ?", new String[] { id });
               }
               db.setTransactionSuccessful();
            } finally {
               db.endTransaction();
            }

            final Intent uploaded = new Intent(LQBroadcastReceiver.ACTION_LOCATION_UPLOADED);
            uploaded.putExtra(LQBroadcastReceiver.EXTRA_COUNT, ids.size());
            sendBroadcast(uploaded);
         }
      });
   }

   private static JSONObject toJson(Cursor c) throws JSONException {
      final JSONObject fix = new JSONObject();
      for (int i = 0; i < c.getColumnCount(); i++) {
         // NULL and BLOB columns are left out. Booleans stored as integers are sent as 0 or 1.
         switch (c.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
               fix.put(c.getColumnName(i), c.getLong(i));
               break;
            case Cursor.FIELD_TYPE_FLOAT:
               fix.put(c.getColumnName(i), c.getDouble(i));
               break;
            case Cursor.FIELD_TYPE_STRING:
               fix.put(c.getColumnName(i), c.getString(i));
               break;
            default:
               break;
         }
      }
      return fix;
   }

   /**
    * Posts the push token to the server off the main thread; "" unregisters the device.
    */
   private void sendPushToken(final String token) {
      final String server = getServerUrl();
      if (server == null) {
         return;
      }
      mNetwork.execute(new Runnable() {
         @Override
         public void run() {
            try {
               // The result is ignored, so a failed token post is not retried here.
               post(server + "/push_token", new JSONObject().put("token", token).toString());
            } catch (JSONException e) {
               Log.w(TAG, "Could not write the push token as JSON!", e);
            }
         }
      });
   }

   /**
    * Posts a JSON body; true when the server accepted it.
    */
   private static boolean post(String address, String json) {
      try {
         final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
         try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            final OutputStream out = connection.getOutputStream();
            // The body is encoded in UTF-8.
            out.write(json.getBytes("UTF-8"));
            out.close();
            final int code = connection.getResponseCode();
            // Any 2xx code counts as accepted, such as 200, 201 or 204. Redirects and errors do
            // not.
            final boolean accepted = code / 100 == 2;
            if (!accepted) {
               Log.w(TAG, String.format("The Minetra server refused %s: HTTP %d", address, code));
            }
            return accepted;
         } finally {
            // Disconnects even when writing or reading the response throws.
            connection.disconnect();
         }
      } catch (IOException e) {
         // Covers a malformed server setting as well as a refused connection.
         Log.w(TAG, String.format("Could not reach the Minetra server at %s", address), e);
         return false;
      }
   }
}
