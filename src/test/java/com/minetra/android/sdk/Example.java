package com.minetra.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.minetra.android.sdk.provider.LQDatabaseHelper;
import com.minetra.android.sdk.receiver.LQDeviceMessagingReceiver;
import com.minetra.android.sdk.service.LQService;
import com.minetra.android.sdk.stubs.MinetraServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The SDK as an app embeds it, on Robolectric: the README's start command runs it
 * ({@code mvn -q test -Dtest=Example}). It plays the device's and the app's part and prints what
 * the SDK did with it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
   @Test
   public void run() throws Exception {
      final Context context = Host.app();
      final MinetraServerStub server = Host.startServer();
      final AppReceiver app = AppReceiver.register(context);

      // The push service registers the device, then sends it a message.
      Host.broadcast(new Intent(LQDeviceMessagingReceiver.ACTION_C2DM_REGISTRATION)
            .putExtra(LQDeviceMessagingReceiver.EXTRA_REGISTRATION_ID, "example-device-token"));
      // The first start builds the service with startId 1. Later starts pass ids 2, 3 and 4 to the
      // same instance, so its tracking state carries over.
      final ServiceController<LQService> service = Host.run(Host.nextStartedService());
      Host.broadcast(new Intent(LQDeviceMessagingReceiver.ACTION_C2DM_RECEIVE)
            .putExtra("profile", "realtime").putExtra("title", "Minetra")
            .putExtra("text", "Tracking in real time").putExtra("link", "https://example.com/tracking"));
      // Runs whatever intent the messaging receiver started the service with for this message.
      service.withIntent(Host.nextStartedService()).startCommand(0, 2);

      // WiFi connects, and the device gets a location fix.
      final WifiInfo wifi = ShadowWifiInfo.newInstance();
      // Set before the WiFi broadcast, so the stored fix records this access point as the current
      // one.
      shadowOf(wifi).setBSSID("00:11:22:33:44:55");
      shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
      Host.broadcast(Host.connectivity(ConnectivityManager.TYPE_WIFI, State.CONNECTED));
      // While the tracker runs, this start asks for no single fix; the simulated fix below reaches
      // the tracker's updates.
      service.withIntent(Host.nextStartedService()).startCommand(0, 3);
      final Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(45.5017);
      fix.setLongitude(-73.5673);
      fix.setAccuracy(12);
      fix.setTime(System.currentTimeMillis());
      shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
      // Runs the location callback, and the broadcast it sends, on the main looper.
      shadowOf(Looper.getMainLooper()).idle();

      // A mobile network connects: the fixes are uploaded.
      Host.broadcast(Host.connectivity(ConnectivityManager.TYPE_MOBILE, State.CONNECTED));
      service.withIntent(Host.nextStartedService()).startCommand(0, 4);
      // The upload runs on the service's network thread, so this polls until its broadcast has
      // been delivered.
      Host.await(() -> app.calls.get(app.calls.size() - 1).startsWith("onLocationUploaded"));

      System.out.println("The app's receiver got:");
      for (String call : app.calls) {
         System.out.println("  " + call);
      }
      // get(0) throws if no notification was posted.
      final Notification notification = shadowOf((NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
      System.out.println("Notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
            + " / " + notification.extras.getString(Notification.EXTRA_TEXT)
            + " / " + shadowOf(notification.contentIntent).getSavedIntent().getDataString());
      // A second helper on the same file reads the rows that the service wrote.
      final LQDatabaseHelper database = new LQDatabaseHelper(context);
      final Cursor fixes = database.getReadableDatabase().query("fixes", null, null, null, null, null, null);
      System.out.println("Rows of fixes: " + DatabaseUtils.dumpCursorToString(fixes));
      fixes.close();
      database.close();
      System.out.println("The server holds the push token " + server.getPushToken()
            + " and the fixes " + server.getFixes());
      server.stop();
      // Destroyed last: this stops location updates and closes the service's database.
      service.destroy();
   }
}
