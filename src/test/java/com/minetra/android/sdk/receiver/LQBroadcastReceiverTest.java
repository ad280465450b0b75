package com.minetra.android.sdk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.minetra.android.sdk.AppReceiver;
import com.minetra.android.sdk.Host;
import com.minetra.android.sdk.LQTracker.LQTrackerProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LQBroadcastReceiverTest {
   @Test
   public void theDefaultFilterDeliversEveryActionToItsCallback() {
      final AppReceiver app = AppReceiver.register(Host.app());
      final Location location = new Location("gps");
      location.setLatitude(45.5);
      location.setLongitude(-73.6);
      final Bundle data = new Bundle();
      data.putString("text", "hello");

      // Host.broadcast delivers each broadcast before the next is sent, so the calls arrive in
      // this order.
      Host.broadcast(new Intent(LQBroadcastReceiver.ACTION_TRACKER_PROFILE_CHANGED)
            .putExtra(LQBroadcastReceiver.EXTRA_OLD_PROFILE, LQTrackerProfile.OFF)
            .putExtra(LQBroadcastReceiver.EXTRA_NEW_PROFILE, LQTrackerProfile.REAL_TIME));
      Host.broadcast(new Intent(LQBroadcastReceiver.ACTION_LOCATION_CHANGED)
            .putExtra(LQBroadcastReceiver.EXTRA_LOCATION, location));
      Host.broadcast(new Intent(LQBroadcastReceiver.ACTION_LOCATION_UPLOADED)
            .putExtra(LQBroadcastReceiver.EXTRA_COUNT, 3));
      Host.broadcast(new Intent(LQBroadcastReceiver.ACTION_PUSH_MESSAGE_RECEIVED)
            .putExtra(LQBroadcastReceiver.EXTRA_DATA, data));

      assertEquals(Arrays.asList("onTrackerProfileChanged OFF -> REAL_TIME", "onLocationChanged 45.5,-73.6",
            "onLocationUploaded 3", "onPushMessageReceived hello"), app.calls);
   }

   @Test
   public void aProfileExtraOfTheWrongTypeIsLoggedAndSkipped() {
      final AppReceiver app = AppReceiver.register(Host.app());

      // The old profile is sent as a String, not a profile, so the receiver's cast fails. Neither
      // profile reaches the callback.
      Host.broadcast(new Intent(LQBroadcastReceiver.ACTION_TRACKER_PROFILE_CHANGED)
            .putExtra(LQBroadcastReceiver.EXTRA_OLD_PROFILE, "OFF")
            .putExtra(LQBroadcastReceiver.EXTRA_NEW_PROFILE, LQTrackerProfile.REAL_TIME));

      assertTrue(app.calls.isEmpty());
      // ShadowLog keeps the entries logged during the test, including the logged exception.
      assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.throwable instanceof ClassCastException));
   }
}
