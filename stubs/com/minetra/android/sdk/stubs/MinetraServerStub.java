/*
 * STAND-IN: the Minetra server is not part of this project. This is a small working replacement,
 * compiled with the tests and the example only, on this machine's loopback address at a port that
 * it picks. It keeps the fixes and the push token that the SDK posts to it and answers from what
 * it keeps.
 */
package com.minetra.android.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MinetraServerStub {
   private final HttpServer mServer;
   private final List<JSONObject> mFixes = new ArrayList<JSONObject>();
   private String mPushToken;

   public MinetraServerStub() throws IOException {
      mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      // POST /fixes: a JSON array of fixes, each with a latitude and a longitude.
      mServer.createContext("/fixes", new Handler() {
         @Override
         String answer(String body) throws JSONException {
            final JSONArray fixes = new JSONArray(body);
            final List<JSONObject> received = new ArrayList<JSONObject>();
            for (int i = 0; i < fixes.length(); i++) {
               final JSONObject fix = fixes.getJSONObject(i);
               fix.getDouble("latitude");
               fix.getDouble("longitude");
               received.add(fix);
            }
            return new JSONObject().put("received", received.size()).put("total", keep(received)).toString();
         }
      });
      // POST /push_token: {"token": "..."}; an empty token unregisters the device.
      mServer.createContext("/push_token", new Handler() {
         @Override
         String answer(String body) throws JSONException {
            final String token = new JSONObject(body).getString("token");
            setPushToken(token);
            return new JSONObject().put("token", token).toString();
         }
      });
      mServer.start();
   }

   /** The address that the SDK's server setting takes. */
   public String getUrl() {
      return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
   }

   private synchronized int keep(List<JSONObject> fixes) {
      mFixes.addAll(fixes);
      return mFixes.size();
   }

   public synchronized List<JSONObject> getFixes() {
      return new ArrayList<JSONObject>(mFixes);
   }

   private synchronized void setPushToken(String token) {
      mPushToken = token;
   }

   public synchronized String getPushToken() {
      return mPushToken;
   }

   public void stop() {
      mServer.stop(0);
   }

   private abstract static class Handler implements HttpHandler {
      abstract String answer(String body) throws JSONException;

      @Override
      public void handle(HttpExchange exchange) throws IOException {
         int code = 200;
         String reply;
         if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            reply = "POST only";
         } else {
            final InputStream in = exchange.getRequestBody();
            final String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            try {
               reply = answer(body);
            } catch (JSONException e) {
               code = 400;
               reply = e.getMessage();
            }
         }
         final byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().set("Content-Type", "application/json");
         exchange.sendResponseHeaders(code, bytes.length);
         final OutputStream out = exchange.getResponseBody();
         out.write(bytes);
         out.close();
      }
   }
}
