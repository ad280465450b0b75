package com.minetra.android.sdk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.minetra.android.sdk.AppReceiver;
import com.minetra.android.sdk.Host;
import com.minetra.android.sdk.LQSharedPreferences;
import com.minetra.android.sdk.provider.LQContract.Fixes;
import com.minetra.android.sdk.provider.LQDatabaseHelper;
import com.minetra.android.sdk.service.LQService;
import com.minetra.android.sdk.stubs.MinetraServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LQConnectivityChangeReceiverTest {
   /**
    * These repeat LQService's private action names and must stay equal to them.
    */
   private static final String UPLOAD = "com.minetra.sdk.action.UPLOAD_BATCHED_LOCATIONS";
   private static final String REQUEST_LOCATION_FIX = "com.minetra.sdk.action.REQUEST_LOCATION_FIX";

   /**
    * The same database file that the service opens.
    */
   private final SQLiteDatabase mDatabase = new LQDatabaseHelper(Host.app()).getWritableDatabase();

   /**
    * Only latitude, longitude and sent are set. The other columns stay NULL, and the upload leaves
    * them out of its JSON.
    */
   private void insertFix(double latitude, boolean sent) {
      final ContentValues values = new ContentValues();
      values.put(Fixes.LATITUDE, latitude);
      values.put(Fixes.LONGITUDE, -73.6);
      values.put(Fixes.FIX_SENT, sent);
      mDatabase.insert(Fixes.TABLE_NAME, null, values);
   }

   private long unsent() {
      // sent is stored as 0 or 1.
      return DatabaseUtils.queryNumEntries(mDatabase, Fixes.TABLE_NAME, Fixes.FIX_SENT + " = 0");
   }

   @Test
   public void networkConnectedUploadsTheUnsentFixes() throws Exception {
      final MinetraServerStub server = Host.startServer();
      insertFix(45.5, false);
      insertFix(45.6, false);
      // An already-sent row, which must not be uploaded: the server gets 2 fixes, not 3.
      insertFix(45.7, true);
      final AppReceiver app = AppReceiver.register(Host.app());

      Host.broadcast(Host.connectivity(ConnectivityManager.TYPE_MOBILE, State.CONNECTED));
      final Intent started = Host.nextStartedService();
      assertEquals(UPLOAD, started.getAction());
      Host.run(started);
      Host.await(() -> !app.calls.isEmpty());

      assertEquals(Arrays.asList("onLocationUploaded 2"), app.calls);
      assertEquals(2, server.getFixes().size());
      // Index 1 holds 45.6 because the upload sends rows in _id order.
      assertEquals(45.6, server.getFixes().get(1).getDouble(Fixes.LATITUDE), 0);
      assertEquals(0, unsent());
      server.stop();
   }

   @Test
   public void fixesStayUnsentWhileTheServerIsDownOrRefuses() throws Exception {
      // Starting and then stopping the server leaves an address where nothing listens, so the
      // first upload fails.
      Host.startServer().stop();
      insertFix(45.5, false);
      insertFix(45.6, false);
      final AppReceiver app = AppReceiver.register(Host.app());
      Host.broadcast(Host.connectivity(ConnectivityManager.TYPE_MOBILE, State.CONNECTED));
      final Intent upload = Host.nextStartedService();
      final ServiceController<LQService> service = Host.run(upload);

      // The uploads run one after the other: the last one sends what the others left unsent.
      final MinetraServerStub server = new MinetraServerStub();
      // Posts go to "<url>/refused/fixes", which the server must not accept, so the rows stay
      // unsent.
      Host.setPreference(LQSharedPreferences.KEY_SERVER_URL, server.getUrl() + "/refused");
      // Each start reads the address as it queues its task, so the three queued uploads post to
      // three addresses even though they run later.
      service.withIntent(upload).startCommand(0, 2);
      Host.setPreference(LQSharedPreferences.KEY_SERVER_URL, server.getUrl());
      service.withIntent(upload).startCommand(0, 3);
      Host.await(() -> !app.calls.isEmpty());

      // Failed uploads broadcast nothing, so the only call is the last upload's count.
      assertEquals(Arrays.asList("onLocationUploaded 2"), app.calls);
      assertEquals(2, server.getFixes().size());
      server.stop();
   }

   @Test
   public void wifiChangeSavesAndBroadcastsALocationFix() throws Exception {
      final Context context = Host.app();
      final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      final WifiInfo current = ShadowWifiInfo.newInstance();
      shadowOf(current).setBSSID("00:11:22:33:44:55");
      shadowOf(wifi).setConnectionInfo(current);
      final ScanResult nearby = new ScanResult();
      nearby.BSSID = "66:77:88:99:aa:bb";
      // The same scan result twice; the stored list keeps both.
      shadowOf(wifi).setScanResults(Arrays.asList(nearby, nearby));
      // Sticky, so the service reads it back without a receiver. CHARGING is 2 and AC is 1 in the
      // expected row.
      context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
      final AppReceiver app = AppReceiver.register(context);

      Host.broadcast(Host.connectivity(ConnectivityManager.TYPE_WIFI, State.CONNECTED));
      final Intent started = Host.nextStartedService();
      assertEquals(REQUEST_LOCATION_FIX, started.getAction());
      // The profile is unset, so it reads as OFF. The service is not tracking and asks for a
      // single fix.
      Host.run(started);
      final Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(45.5);
      fix.setLongitude(-73.6);
      // created_on takes this time, 1234567, not the time of the insert.
      fix.setTime(1234567L);
      shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
      shadowOf(Looper.getMainLooper()).idle();

      assertEquals(Arrays.asList("onLocationChanged 45.5,-73.6"), app.calls);
      // sent is 0, and profile is the default OFF.
      assertEquals("gps|45.5|-73.6|80|2|1|0|1234567|OFF|00:11:22:33:44:55|66:77:88:99:aa:bb,66:77:88:99:aa:bb",
            DatabaseUtils.stringForQuery(mDatabase, "SELECT "
                  + "provider||'|'||latitude||'|'||longitude||'|'||battery||'|'||battery_state||'|'||"
                  + "power_source||'|'||sent||'|'||created_on||'|'||profile||'|'||current_access_point||'|'||"
                  + "nearby_access_points FROM fixes", null));
   }

   @Test
   public void onlyWifiChangesAndConnectionsStartTheService() {
      // Neither a lost mobile network nor a WiFi network still connecting starts the service. A
      // WiFi disconnect asks for a fix.
      Host.broadcast(Host.connectivity(ConnectivityManager.TYPE_MOBILE, State.DISCONNECTED));
      assertNull(Host.nextStartedService());
      Host.broadcast(Host.connectivity(ConnectivityManager.TYPE_WIFI, State.CONNECTING));
      assertNull(Host.nextStartedService());
      Host.broadcast(Host.connectivity(ConnectivityManager.TYPE_WIFI, State.DISCONNECTED));
      assertEquals(REQUEST_LOCATION_FIX, Host.nextStartedService().getAction());
   }
}
