package com.minetra.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

import com.minetra.android.sdk.service.LQService;

/**
 * This receiver listens for changes in network connectivity and pokes {@link LQService} accordingly.
 * <p/>
 * Examples of when you may need to poke {@link LQService} include:
 * <ul>
 * <li>User started out in airplane mode and now they are able to make connections</li>
 * <li>User started out on cellular data and then connected to WiFi</li>
 * </ul>
 */
public class LQConnectivityChangeReceiver extends BroadcastReceiver {
   private static final String TAG = "LQConnectivityChangeReceiver";

   @Override
   public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Broadcasts without an action are ignored.
      if (action == null) {
         return;
      }

      if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
         final NetworkInfo networkInfo = intent.getParcelableExtra(
            ConnectivityManager.EXTRA_NETWORK_INFO);

         // Without a NetworkInfo extra, nothing happens.
         if (networkInfo != null) {
            // Every WiFi event goes to onWifiStatusChanged and never to onNetworkConnected. Only
            // non-WiFi connections start an upload from this receiver.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) onWifiStatusChanged(
               context, networkInfo);
            else if (State.CONNECTED.equals(networkInfo.getState())) onNetworkConnected(context,
                  networkInfo);
         }
      }
   }

   private void onNetworkConnected(Context context, NetworkInfo networkInfo) {
      // The user now has connectivity! Let's send a signal to LQService and
      // tell it to start the upload process.
      final Intent sendIntent = new Intent(context, LQService.class);
      // The intent carries only the action, with no extras.
      sendIntent.setAction("com.minetra.sdk.action.UPLOAD_BATCHED_LOCATIONS");
      context.startService(sendIntent);
   }

   private void onWifiStatusChanged(Context context, NetworkInfo networkInfo) {
      // WiFi connections or disconnections change access points, which
      // necessitates a new location fix (or at least a try to get one).
      final State state = networkInfo.getState();
      if (state != null) {
         // Logged for every non-null state, including transitional ones that then do nothing.
         Log.i(TAG, "WiFi state changed!");
         // Transitional states such as CONNECTING or DISCONNECTING are ignored. Only a completed
         // connect or disconnect requests a fix.
         if (state.equals(State.CONNECTED) || state.equals(State.DISCONNECTED)) {
            final Intent requestIntent = new Intent(context, LQService.class);
            requestIntent.setAction("com.minetra.sdk.action.REQUEST_LOCATION_FIX");
            context.startService(requestIntent);
         }
      }
   }
}
