package com.minetra.android.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.minetra.android.sdk.receiver.LQBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's receiver, registered as the SDK's docs say: it notes each callback that it gets.
 */
public class AppReceiver extends LQBroadcastReceiver {
   /**
    * Kept in arrival order; the tests compare the whole list.
    */
   public final List<String> calls = new ArrayList<String>();
   public Bundle data;

   public static AppReceiver register(Context context) {
      final AppReceiver receiver = new AppReceiver();
      // Registered with the SDK's default filter, so it gets each SDK broadcast that filter lists.
      context.registerReceiver(receiver, getDefaultIntentFilter());
      return receiver;
   }

   @Override
   public void onTrackerProfileChanged(Context context, LQTracker.LQTrackerProfile oldProfile,
                                       LQTracker.LQTrackerProfile newProfile) {
      calls.add("onTrackerProfileChanged " + oldProfile + " -> " + newProfile);
   }

   @Override
   public void onLocationChanged(Context context, Location location) {
      calls.add("onLocationChanged " + location.getLatitude() + "," + location.getLongitude());
   }

   @Override
   public void onLocationUploaded(Context context, int count) {
      calls.add("onLocationUploaded " + count);
   }

   @Override
   public void onPushMessageReceived(Context context, Bundle data) {
      // The whole bundle is kept for checks beyond the text.
      this.data = data;
      // A message without "text" is noted as "onPushMessageReceived null".
      calls.add("onPushMessageReceived " + data.getString("text"));
   }
}
