package com.minetra.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.minetra.android.sdk.service.LQService;
import com.minetra.android.sdk.stubs.MinetraServerStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * The device's and the app's part, as the tests and the example play it under Robolectric.
 */
public final class Host {
   private Host() {
   }

   public static Application app() {
      return RuntimeEnvironment.getApplication();
   }

   public static void setPreference(String key, String value) {
      // commit() is synchronous, so the service's next read sees the value.
      PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
   }

   /** Starts the stand-in server and points the SDK's server setting at it. */
   public static MinetraServerStub startServer() throws IOException {
      final MinetraServerStub server = new MinetraServerStub();
      // A test that stops the server at once leaves this address pointing at nothing.
      setPreference(LQSharedPreferences.KEY_SERVER_URL, server.getUrl());
      return server;
   }

   /** Sends a broadcast to the manifest's receivers and the app's, as the system does. */
   public static void broadcast(Intent intent) {
      app().sendBroadcast(intent);
      // Idling runs the receivers before returning, so their service starts are already queued.
      shadowOf(Looper.getMainLooper()).idle();
   }

   public static Intent connectivity(int type, NetworkInfo.State state) {
      final NetworkInfo info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
      return new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
            .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
   }

   /** The next intent that the SDK's receivers started its service with, or null. */
   public static Intent nextStartedService() {
      // Each call removes the intent it returns, so repeated calls walk through the starts in
      // order.
      return shadowOf(app()).getNextStartedService();
   }

   /** Runs the service with an intent that a receiver started it with. */
   public static ServiceController<LQService> run(Intent intent) {
      // Always startId 1; tests that start the same instance again pass higher ids.
      return Robolectric.buildService(LQService.class, intent).create().startCommand(0, 1);
   }

   /** Lets the main looper run until the condition holds: the service's network calls run off it. */
   public static void await(Callable<Boolean> condition) throws Exception {
      // Gives up after 10 s, polling every 10 ms.
      final long end = System.currentTimeMillis() + 10000;
      while (!condition.call()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(10);
         // Delivers broadcasts that the network thread posted to the main looper.
         shadowOf(Looper.getMainLooper()).idle();
      }
   }
}
