package com.minetra.android.sdk.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.minetra.android.sdk.LQSharedPreferences;
import com.minetra.android.sdk.LQTracker;
import com.minetra.android.sdk.service.LQService;

import java.util.Locale;

/**
 * This receiver handles messages coming from Google's C2DM and GCM
 * services.
 *
 */
public class LQDeviceMessagingReceiver extends BroadcastReceiver {
   public static final String ACTION_C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";

   public static final String ACTION_C2DM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

   public static final String ACTION_C2DM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

   public static final String ACTION_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

   public static final String EXTRA_APP = "app";

   public static final String EXTRA_ERROR = "error";

   public static final String EXTRA_REGISTRATION_ID = "registration_id";

   public static final String EXTRA_SENDER = "sender";

   public static final String EXTRA_UNREGISTERED = "unregistered";

   public static final String DATA_SOUND_ANDROID = "sound_android";

   public static final String DATA_SOUND = "sound";

   public static final String DATA_PROFILE = "profile";

   public static final String DATA_TOKEN = "token";

   public static final String DATA_TEXT = "text";

   public static final String DATA_TITLE = "title";

   public static final String DATA_LINK = "link";

   public static final String DATA_TYPE = "type";

   private static final String TAG = "LQDeviceMessagingReceiver";

   /**
    * Fixed id. Together with the push token used as tag in notify, it decides which notification a
    * new push replaces.
    */
   private static final int PUSH_NOTIFICATION_ID = 12111;

   /**
    * Constant names must match the error strings exactly, since they are parsed with valueOf.
    * Unknown strings are logged and otherwise dropped.
    */
   public enum C2DMError {
      SERVICE_NOT_AVAILABLE, ACCOUNT_MISSING, AUTHENTICATION_FAILED, TOO_MANY_REGISTRATIONS, INVALID_SENDER, PHONE_REGISTRATION_ERROR
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (ACTION_C2DM_REGISTRATION.equals(action)) {
         final String registration = intent.getStringExtra(EXTRA_REGISTRATION_ID);
         final String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
         final String error = intent.getStringExtra(EXTRA_ERROR);

         // Precedence is error, then unregistered, then registration. An error hides any token in
         // the same intent.
         if (error != null) {
            try {
               onError(context, C2DMError.valueOf(error));
            } catch (IllegalArgumentException e) {
               Log.w(TAG, String.format("Unknown GCM/C2DM error: %s!", error));
            }
         } else if (unregistered != null) {
            onUnregistered(context);
         } else if (registration != null) {
            onRegistered(context, registration);
         }
      } else if (ACTION_C2DM_RECEIVE.equals(action)) {
         onMessageReceived(context, intent);
      }
   }

   /**
    * Called when the device has been successfully registered with GCM/C2DM.
    *
    * @param context      The application context.
    * @param registration The registration token of the device.
    */
   public void onRegistered(Context context, String registration) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // The token is stored first. LQService is told only if storing succeeded; otherwise nothing
      // is sent.
      if (prefs != null && LQSharedPreferences.setPushToken(context, registration)) {
         Log.i(TAG, "Successfully registered for push messaging.");

         // Send a message to the service that this device is registered and
         // ready to receive pushes.
         final Intent i = new Intent(context, LQService.class);
         i.setAction("com.minetra.sdk.action.SEND_PUSH_TOKEN");
         i.putExtra("com.minetra.sdk.extra.C2DM_TOKEN", registration);
         context.startService(i);
      }
   }

   /**
    * Called when the device has been unregistered with GCM/C2DM.
    *
    * @param context The application context.
    */
   public void onUnregistered(Context context) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      if (prefs != null && LQSharedPreferences.removePushToken(context)) {
         Log.i(TAG, "Successfully unregistered from push messaging.");

         // Send a message to the service that this device has unregistered
         // from push messaging.
         final Intent i = new Intent(context, LQService.class);
         i.setAction("com.minetra.sdk.action.SEND_PUSH_TOKEN");
         // An empty token tells the service the device is no longer registered.
         i.putExtra("com.minetra.sdk.extra.C2DM_TOKEN", "");
         context.startService(i);
      }
   }

   /**
    * Called when a new payload is received by GCM/C2DM.
    *
    * @param context The application context.
    * @param intent  The intent sent along with the broadcast. Extras will contain
    *                the payload sent by GCM/C2DM.
    */
   public void onMessageReceived(Context context, Intent intent) {
      Log.d(TAG, "Received a new GCM/C2DM payload!");

      String profileName = intent.getStringExtra(DATA_PROFILE);
      if (!TextUtils.isEmpty(profileName)) {
         try {
            // Send a message to the service that we need to switch tracker
            // profiles immediately.
            final Intent sendIntent = new Intent(context, LQService.class);
            sendIntent.setAction("com.minetra.sdk.action.SET_TRACKER_PROFILE");
            // "realtime" is rewritten first, so both "realtime" and "real_time" upper-case to
            // REAL_TIME. Locale.US keeps the upper-casing independent of the device locale.
            if (profileName.equals("realtime")) {
               profileName = "real_time";
            }
            sendIntent.putExtra("com.minetra.sdk.extra.PROFILE",
               LQTracker.LQTrackerProfile.valueOf(profileName.toUpperCase(Locale.US)));
            context.startService(sendIntent);
         } catch (IllegalArgumentException e) {
            // An unknown profile name leaves the current profile unchanged. The notification and
            // broadcast below still go ahead.
            Log.w(TAG,
               String.format("Failed to convert '%s' to a LQTrackerProfile!", profileName));
         }
      }

      // Showing a notification is optional. The broadcast below is always sent.
      if (LQSharedPreferences.isPushNotificationHandlingEnabled(context)) {
         handlePushNotification(context, intent);
      }

      final Intent pushIntent = new Intent(LQBroadcastReceiver.ACTION_PUSH_MESSAGE_RECEIVED);
      // Forwards every extra of the original push, including profile and notification fields, not
      // just a payload subset.
      pushIntent.putExtra(LQBroadcastReceiver.EXTRA_DATA, intent.getExtras());
      context.sendBroadcast(pushIntent);
   }

   /**
    * Called when GCM/C2DM reports an error in a registration response.
    *
    * @param context The application context.
    * @param error   The error GCM/C2DM sent back in the registration intent.
    */
   public void onError(Context context, C2DMError error) {
      Log.w(TAG, String.format("GCM/C2DM error: %s!", error));
   }

   /**
    * Send a notification to the Android notification manager.
    */
   private void handlePushNotification(Context context, Intent data) {
      final String text = data.getStringExtra(DATA_TEXT);
      final String title = data.getStringExtra(DATA_TITLE);
      final String link = data.getStringExtra(DATA_LINK);
      // Used as the notify tag. A push with the same token (or none) replaces the previous
      // notification, while different tokens stack.
      final String token = data.getStringExtra(DATA_TOKEN);

      // sound_android wins. Otherwise "sound" gets ".mp3" appended, e.g. "chime" becomes
      // "chime.mp3".
      String sound = data.getStringExtra(DATA_SOUND_ANDROID);
      if (TextUtils.isEmpty(sound) && !TextUtils.isEmpty(data.getStringExtra(DATA_SOUND))) {
         sound = String.format("%s.mp3", data.getStringExtra(DATA_SOUND));
      }

      final PushNotification.Builder notification = new PushNotification.Builder(context);

      notification.setIcon(LQSharedPreferences.getPushIcon(context));
      notification.setText(text);
      notification.setTitle(title);
      notification.setLink(link);
      if (!TextUtils.isEmpty(sound)) {
         notification.setSound(sound);
      }
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      // Vibrates only when both the system notification vibrate setting and the SDK preference
      // allow it.
      notification.setVibrate(am.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION) && LQSharedPreferences.shouldVibrate(context));

      final NotificationManager nm = (NotificationManager) context.getSystemService(
         Context.NOTIFICATION_SERVICE);
      // Tag plus fixed id identifies the notification. See the token note above.
      nm.notify(token, PUSH_NOTIFICATION_ID, notification.getNotification());
   }

   /**
    * A custom builder for push notifications which handles things like
    * displaying ticker text and setting defaults that we always want for
    * push notifications.
    *
    */
   private static class PushNotification {
      public static class Builder {
         private final Context mContext;

         private final Notification mNotification;

         private String mTitle;

         private String mText;

         private String mLink;

         private PendingIntent mPendingIntent;

         /**
          * Starts with every default on and auto-cancel set. setSound and setVibrate later clear
          * individual default bits.
          */
         public Builder(Context context) {
            mContext = context;

            mNotification = new Notification();
            mNotification.when = System.currentTimeMillis();
            mNotification.defaults |= Notification.DEFAULT_ALL;
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotification.audioStreamType = Notification.STREAM_DEFAULT;
         }

         /**
          * Set the context title.
          *
          * @param text
          */
         public Builder setTitle(String text) {
            mTitle = text;
            return this;
         }

         /**
          * Set the context text.
          *
          * @param text
          */
         public Builder setText(String text) {
            mText = text;
            return this;
         }

         /**
          * Set the link that this notification points to. This link is
          * opened when the notification is selected, unless a pending
          * intent has been set before {@link #getNotification()} is called.
          *
          * @param link
          */
         public Builder setLink(String link) {
            mLink = link;
            return this;
         }

         /**
          * Set the sound that will play in the notification, in place of
          * the default sound.
          *
          * @param filename The file name of the sound (sitting in /sdcard/media/audio/notifications)
          */
         public Builder setSound(String filename) {
            mNotification.sound = Uri.parse(String.format("file:///sdcard/media/audio/notifications/%s",
               filename));
            // DEFAULT_SOUND must be cleared, or the default sound is used and the custom URI is
            // ignored.
            mNotification.defaults &= ~Notification.DEFAULT_SOUND;
            return this;
         }

         /**
          * Enable or disable vibrate. This is on by default.
          *
          * @param vibrate
          */
         public Builder setVibrate(boolean vibrate) {
            if (vibrate) {
               mNotification.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
               mNotification.defaults &= ~Notification.DEFAULT_VIBRATE;
            }

            return this;
         }

         /**
          * Set the context ticker text. If the ticker text is already
          * defined when getNotification is called it will not be
          * overwritten.
          *
          * @param text
          */
         public Builder setTickerText(String text) {
            mNotification.tickerText = text;
            return this;
         }

         /**
          * Set the icon resource for this notification. This name should
          * correspond to a drawable in your resources, not including file
          * type ("my_drawable_name.png" should be "my_drawable_name").
          *
          * @param resName
          */
         public Builder setIcon(String resName) {
            final Resources r = mContext.getResources();
            // getIdentifier returns 0 when no drawable has this name.
            mNotification.icon = r.getIdentifier(resName, "drawable",
               mContext.getPackageName());
            return this;
         }

         /**
         * Set the pending intent.
         *
         * @param pendingIntent
         */
         public Builder setPendingIntent(PendingIntent pendingIntent) {
            mPendingIntent = pendingIntent;
            return this;
         }

         /**
          * Return the notification after the builder has done its magic.
          */
         public Notification getNotification() {
            // Title is resolved before ticker text, so an empty title yields the app label for
            // both.
            if (TextUtils.isEmpty(mTitle)) {
               setTitle(getDefaultTitle());
            }

            if (TextUtils.isEmpty(mNotification.tickerText)) {
               setTickerText(mTitle);
            }

            if (mPendingIntent == null) {
               // Used only when no pending intent was set explicitly. The link is ignored if one
               // was.
               setPendingIntent(getDefaultPendingIntent());
            }

            mNotification.setLatestEventInfo(mContext, mTitle, mText, mPendingIntent);

            return mNotification;
         }

         /**
          * Return a default context title. This is set to the name/label
          * of the application.
          */
         private String getDefaultTitle() {
            final PackageManager pm = mContext.getPackageManager();
            final ApplicationInfo appInfo = mContext.getApplicationInfo();
            // Falls back to the application's label as shown by the package manager.
            return appInfo.loadLabel(pm).toString();
         }

         private PendingIntent getDefaultPendingIntent() {
            // Without a link, tapping opens nothing specific, because an empty intent is wrapped.
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(mLink)) {
               intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means pushes with the same link share one
            // PendingIntent, which is updated rather than duplicated.
            return PendingIntent.getActivity(mContext, 0, intent,
               PendingIntent.FLAG_UPDATE_CURRENT);
         }
      }
   }
}
