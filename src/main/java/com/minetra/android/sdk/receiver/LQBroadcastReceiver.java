package com.minetra.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.minetra.android.sdk.LQTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A special kind of {@link android.content.BroadcastReceiver}. You should extend this class if you are
 * writing an <code>Activity</code> or <code>Service</code> that needs to be notified when the state
 * of the LQ service changes.
 * <p/>
 * To register this receiver, create an {@link android.content.IntentFilter}. Define any number of broadcast
 * actions that your application wants to listen for. For example:
 * <p/>
 * <code>IntentFilter filter = new IntentFilter();
 * <br />filter.addAction(LQBroadcastReceiver.ACTION_TRACKER_PROFILE_CHANGED);
 * <br />filter.addAction(LQBroadcastReceiver.ACTION_LOCATION_CHANGED);
 * <br />registerReceiver(new MyTrackerReceiver(), filter);
 * <br />
 * <br />private static class MyTrackerReceiver extends LQBroadcastReceiver {
 * <br />&nbsp;&nbsp;&nbsp;&nbsp;public void onTrackerProfileChanged(Context context, LQTrackerProfile oldProfile,
 * LQTrackerProfile newProfile) {
 * <br />&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;// Handle profile changes here.
 * <br />&nbsp;&nbsp;&nbsp;&nbsp;}
 * <br />&nbsp;&nbsp;&nbsp;&nbsp;public void onLocationChanged(Context context, Location l) {
 * <br />&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;// Handle location changes here.
 * <br />&nbsp;&nbsp;&nbsp;&nbsp;}
 * <br />}
 * </code>
 * <p />
 * To stay up to date on every state change broadcasted by the Minetra SDK, use
 * {@link com.minetra.android.sdk.receiver.LQBroadcastReceiver#getDefaultIntentFilter()} to get
 * an <code>IntentFilter</code> for every action defined by this class.
 * <p />
 * <code>
 * IntentFilter filter = LQBroadcastReceiver.getDefaultIntentFilter();
 * <br />registerReceiver(new MyTrackingReceiver(), filter);
 * </code>
 *
 * @see com.minetra.android.sdk.receiver.LQBroadcastReceiver.ACTION_TRACKER_PROFILE_CHANGED
 * @see com.minetra.android.sdk.receiver.LQBroadcastReceiver.ACTION_LOCATION_CHANGED
 * @see com.minetra.android.sdk.receiver.LQBroadcastReceiver.ACTION_LOCATION_UPLOADED
 */
public abstract class LQBroadcastReceiver extends BroadcastReceiver {
   /**
    * Sent by the Minetra SDK when a change in tracker profile occurs. Extras will include an
    * {@link #EXTRA_OLD_PROFILE} and an {@link #EXTRA_NEW_PROFILE}, each a serializable
    * {@link LQTracker.LQTrackerProfile}.
    */
   public static final String ACTION_TRACKER_PROFILE_CHANGED = "com.minetra.android.sdk.action.TRACKER_PROFILE_CHANGED";

   /**
    * Sent by the Minetra SDK when the user's location changes. Extras will include a parcelable
    * {@link android.location.Location} called {@link #EXTRA_LOCATION}.
    */
   public static final String ACTION_LOCATION_CHANGED = "com.minetra.android.sdk.action.LOCATION_CHANGED";

   /**
    * Sent by the Minetra SDK when the current queue of fixes has been uploaded. The total number of
    * uploaded fixes will be stored under {@link #EXTRA_COUNT}.
    */
   public static final String ACTION_LOCATION_UPLOADED = "com.minetra.android.sdk.action.LOCATION_UPLOADED";

   /**
    * Sent by the Minetra SDK when push data has been received.
    */
   public static final String ACTION_PUSH_MESSAGE_RECEIVED = "com.minetra.android.sdk.action.PUSH_MESSAGE_RECEIVED";

   /**
    * An extra used with {@link LQBroadcastReceiver#ACTION_TRACKER_PROFILE_CHANGED} to indicate the old profile.
    */
   public static final String EXTRA_OLD_PROFILE = "com.minetra.android.sdk.extra.OLD_PROFILE";

   /**
    * An extra used with {@link LQBroadcastReceiver#ACTION_TRACKER_PROFILE_CHANGED} to indicate the
    * newly enabled profile.
    */
   public static final String EXTRA_NEW_PROFILE = "com.minetra.android.sdk.extra.NEW_PROFILE";

   /**
    * An extra used with {@link LQBroadcastReceiver#ACTION_LOCATION_CHANGED} to indicate the
    * new location that just changed. This will be a parcelable {@link android.location.Location}.
    */
   public static final String EXTRA_LOCATION = "com.minetra.android.sdk.extra.LOCATION";

   /**
    * An extra used with {@link LQBroadcastReceiver#ACTION_LOCATION_UPLOADED} to indicate the
    * total number of fixes that were uploaded. This will be an integer.
    */
   public static final String EXTRA_COUNT = "com.minetra.android.sdk.extra.COUNT";

   /**
    * An extra used with {@link LQBroadcastReceiver#ACTION_PUSH_MESSAGE_RECEIVED} to indicate
    * the data which was received via Google Cloud Messaging.
    */
   public static final String EXTRA_DATA = "com.minetra.android.sdk.extra.DATA";

   /**
    * Final, so subclasses only implement the callbacks. Actions other than the four defined here
    * are silently ignored.
    */
   @Override
   public final void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // A missing profile extra arrives as null. An extra of another Serializable type triggers
      // the catch, and the callback is then skipped entirely.
      if (ACTION_TRACKER_PROFILE_CHANGED.equals(action)) {
         try {
            final LQTracker.LQTrackerProfile oldProfile = (LQTracker.LQTrackerProfile) intent.getSerializableExtra(
               EXTRA_OLD_PROFILE);
            final LQTracker.LQTrackerProfile newProfile = (LQTracker.LQTrackerProfile) intent.getSerializableExtra(
               EXTRA_NEW_PROFILE);

            onTrackerProfileChanged(context, oldProfile, newProfile);
         } catch (ClassCastException e) {
            Log.w("Could not cast extra to LQTrackerProfile!", e);
         }
      } else if (ACTION_LOCATION_CHANGED.equals(action)) {
         // Location is null when the extra is absent.
         onLocationChanged(context, intent.getParcelableExtra(EXTRA_LOCATION));
      } else if (ACTION_LOCATION_UPLOADED.equals(action)) {
         // A missing count reads as 0, which looks the same as an upload of zero fixes.
         final int count = intent.getIntExtra(EXTRA_COUNT, 0);
         onLocationUploaded(context, count);
      } else if (ACTION_PUSH_MESSAGE_RECEIVED.equals(action)) {
         // Data is null when the extra is absent.
         onPushMessageReceived(context, intent.getBundleExtra(EXTRA_DATA));
      }
   }

   /**
    * Called when a LQ tracker profile change occurs.
    *
    * @param context    The Context in which the receiver is running.
    * @param oldProfile The old profile.
    * @param newProfile The new profile.
    */
   public abstract void onTrackerProfileChanged(Context context,
                                                LQTracker.LQTrackerProfile oldProfile,
                                                LQTracker.LQTrackerProfile newProfile);

   /**
    * Called when the underlying location changes.
    *
    * @param context  The Context in which the receiver is running.
    * @param location The new {@link android.location.Location}.
    */
   public abstract void onLocationChanged(Context context, Location location);

   /**
    * Called when a queue of fixes has been uploaded.
    *
    * @param context The Context in which the receiver is running.
    * @param count   The number of fixes which have been uploaded.
    */
   public abstract void onLocationUploaded(Context context, int count);

   /**
    * Called when a push message has been received via Google Cloud Messaging.
    *
    * @param context The Context in which the receiver is running.
    * @param data  The data which was received via Google Cloud Messaging.
    */
   public abstract void onPushMessageReceived(Context context, Bundle data);

   /**
    * Returns an intent filter which matches all of the actions defined in {@link LQBroadcastReceiver}.
    *
    * @return A filter which matches all possible actions coming out of the Minetra SDK.
    */
   public static final IntentFilter getDefaultIntentFilter() {
      // Built by reflection rather than a fixed list.
      IntentFilter filter = new IntentFilter();
      // Every static field whose name starts with ACTION_ is added, so a new ACTION_ constant is
      // included automatically. getDeclaredFields covers only this class, so constants declared in
      // subclasses are not included.
      final Field[] fields = LQBroadcastReceiver.class.getDeclaredFields();
      for (Field f : fields) {
         if (Modifier.isStatic(f.getModifiers()) && f.getName().startsWith("ACTION_")) {
            try {
               // get(null) works because the field is static. A non-String ACTION_ field would
               // throw ClassCastException, which is not caught here.
               filter.addAction((String) f.get(null));
            } catch (IllegalArgumentException e) {
               // Should never get here!
            } catch (IllegalAccessException e) {
               // Should never get here!
            }
         }
      }
      return filter;
   }
}
