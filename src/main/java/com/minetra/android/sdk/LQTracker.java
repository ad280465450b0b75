package com.minetra.android.sdk;

/**
 * The Minetra location tracker and the profiles it tracks with.
 */
public class LQTracker {
   /**
    * Only holds the profile enum; never instantiated.
    */
   private LQTracker() {
   }

   /**
    * A tracking profile: how often, in time and in distance, the tracker asks for location updates.
    * A profile is serializable, so it can be sent as an intent extra.
    */
   public enum LQTrackerProfile {
      /** No tracking: no location updates are asked for. */
      OFF(0, 0f),
      /** Location updates as often as the device gives them. */
      REAL_TIME(1000, 0f);

      /**
       * For example, REAL_TIME asks for at most one update per 1000 ms, with no distance limit.
       * OFF's zeros are never passed on, because the service asks for no updates under OFF.
       */
      private final long mMinTime;
      private final float mMinDistance;

      LQTrackerProfile(long minTime, float minDistance) {
         mMinTime = minTime;
         mMinDistance = minDistance;
      }

      /** The minimum time between location updates, in milliseconds. */
      public long getMinTime() {
         return mMinTime;
      }

      /** The minimum distance between location updates, in meters. */
      public float getMinDistance() {
         return mMinDistance;
      }
   }
}
