/*
 * Robolectric tests that drive LQDeviceMessagingReceiver by broadcasting registration and receive
 * intents through Host, then check default shared preferences, started services, ShadowLog output,
 * posted notifications and the calls an AppReceiver records. Registration work is split in two.
 * The broadcast itself stores or removes the token at once, and the send to the server happens
 * only when the test runs the service that the broadcast started. A push message notifies and
 * reaches the app during the broadcast, while the profile switch waits for its started service to
 * run.
 */
package com.minetra.android.sdk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.minetra.android.sdk.AppReceiver;
import com.minetra.android.sdk.Host;
import com.minetra.android.sdk.LQSharedPreferences;
import com.minetra.android.sdk.stubs.MinetraServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager.RoboLocationRequest;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LQDeviceMessagingReceiverTest {
   /**
    * Each test method gets a new instance, so these fields are looked up again per test; mPrefs is
    * the default preference file where the receiver keeps the push token.
    */
   private final Context mContext = Host.app();
   private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
   private final NotificationManager mNotifications =
         (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

   /**
    * Matches against every line captured so far, not just lines since the last broadcast, and
    * needs an exact, whole-message match.
    */
   private static boolean logged(String message) {
      return ShadowLog.getLogs().stream().anyMatch(log -> message.equals(log.msg));
   }

   @Test
   public void registrationSavesTheTokenAndSendsItToTheServer() throws Exception {
      // Local server that keeps the last token posted to it; the test reads it back through
      // getPushToken.
      final MinetraServerStub server = Host.startServer();

      Host.broadcast(new Intent(LQDeviceMessagingReceiver.ACTION_C2DM_REGISTRATION)
            .putExtra(LQDeviceMessagingReceiver.EXTRA_REGISTRATION_ID, "device-token"));
      assertEquals("device-token", mPrefs.getString(LQSharedPreferences.KEY_PUSH_TOKEN, null));
      // Without running the started service nothing is posted; the server is then checked through
      // Host.await rather than with a direct assertion.
      Host.run(Host.nextStartedService());
      Host.await(() -> "device-token".equals(server.getPushToken()));

      // Unregistration carries the package name instead of a token; the receiver drops the saved
      // key and the started service posts an empty token.
      Host.broadcast(new Intent(LQDeviceMessagingReceiver.ACTION_C2DM_REGISTRATION)
            .putExtra(LQDeviceMessagingReceiver.EXTRA_UNREGISTERED, mContext.getPackageName()));
      assertFalse(mPrefs.contains(LQSharedPreferences.KEY_PUSH_TOKEN));
      Host.run(Host.nextStartedService());
      Host.await(() -> "".equals(server.getPushToken()));
      server.stop();
   }

   @Test
   public void aRegistrationErrorIsLoggedAndSendsNothing() {
      Host.broadcast(new Intent(LQDeviceMessagingReceiver.ACTION_C2DM_REGISTRATION)
            .putExtra(LQDeviceMessagingReceiver.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));

      // A null here shows that an error starts no service, so nothing is sent.
      assertNull(Host.nextStartedService());
      assertTrue(logged("GCM/C2DM error: SERVICE_NOT_AVAILABLE!"));

      Host.broadcast(new Intent(LQDeviceMessagingReceiver.ACTION_C2DM_REGISTRATION)
            .putExtra(LQDeviceMessagingReceiver.EXTRA_ERROR, "MISSING_SERVER_ID"));
      assertNull(Host.nextStartedService());
      // An error outside the handled ones gets the "Unknown" prefix in its log line.
      assertTrue(logged("Unknown GCM/C2DM error: MISSING_SERVER_ID!"));
   }

   @Test
   public void aPushMessageSwitchesTheProfileNotifiesAndReachesTheApp() {
      final AppReceiver app = AppReceiver.register(mContext);

      Host.broadcast(new Intent(LQDeviceMessagingReceiver.ACTION_C2DM_RECEIVE)
            .putExtra("profile", "realtime").putExtra("title", "Offer").putExtra("text", "hello")
            .putExtra("link", "https://example.com/offer").putExtra("sound", "chime"));

      // The app callback arrives during the broadcast, before the profile service runs, so it is
      // at index 0 and the profile change is at index 1.
      assertEquals(Arrays.asList("onPushMessageReceived hello"), app.calls);
      assertEquals("https://example.com/offer", app.data.getString("link"));
      final Notification notification = shadowOf(mNotifications).getAllNotifications().get(0);
      assertEquals("Offer", notification.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("hello", notification.extras.getString(Notification.EXTRA_TEXT));
      // The sound name "chime" becomes a file path ending in chime.mp3, and the DEFAULT_SOUND bit
      // is clear so the default sound does not replace it.
      assertEquals("file:///sdcard/media/audio/notifications/chime.mp3", notification.sound.toString());
      assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
      final int icon = mContext.getResources().getIdentifier("lq_push_icon", "drawable", mContext.getPackageName());
      // getIdentifier returns 0 when no such drawable exists, so this guard keeps the next
      // assertion from passing on two zeros.
      assertNotEquals(0, icon);
      assertEquals(icon, notification.icon);
      assertEquals("https://example.com/offer",
            shadowOf(notification.contentIntent).getSavedIntent().getDataString());

      Host.run(Host.nextStartedService());
      assertEquals("onTrackerProfileChanged OFF -> REAL_TIME", app.calls.get(1));
      final List<RoboLocationRequest> requests = shadowOf((LocationManager) mContext.getSystemService(
            Context.LOCATION_SERVICE)).getLegacyLocationRequests(LocationManager.GPS_PROVIDER);
      // The realtime profile asks for GPS updates every 1000 ms.
      assertEquals(1000, requests.get(0).getIntervalMillis());

      // A push that names no sound plays the default one.
      Host.broadcast(new Intent(LQDeviceMessagingReceiver.ACTION_C2DM_RECEIVE).putExtra("text", "quiet"));
      assertEquals(Notification.DEFAULT_SOUND, shadowOf(mNotifications).getAllNotifications().get(0).defaults
            & Notification.DEFAULT_SOUND);
   }

   @Test
   public void anUnknownProfileIsLoggedAndDisabledHandlingPostsNoNotification() {
      // Committed synchronously so the receiver reads false when the broadcast arrives.
      mPrefs.edit().putBoolean(LQSharedPreferences.KEY_PUSH_NOTIFICATION_HANDLING, false).commit();
      final AppReceiver app = AppReceiver.register(mContext);

      Host.broadcast(new Intent(LQDeviceMessagingReceiver.ACTION_C2DM_RECEIVE)
            .putExtra("profile", "sometimes").putExtra("text", "hello"));

      // An unknown profile name starts no service, yet the app still gets the message, and with
      // handling off no notification is posted.
      assertNull(Host.nextStartedService());
      assertTrue(logged("Failed to convert 'sometimes' to a LQTrackerProfile!"));
      assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
      assertEquals(Arrays.asList("onPushMessageReceived hello"), app.calls);
   }
}
