// Stand-in for part of Play services location, which no registry reached here serves (see README).
package com.google.android.gms.location;

/** Stand-in for Play services' LocationRequest. */
public class LocationRequest {
   private int priority;
   private long interval;
   private long fastestInterval;

   public static LocationRequest create() {
      return new LocationRequest();
   }

   public LocationRequest setPriority(int priority) {
      this.priority = priority;
      return this;
   }

   public LocationRequest setInterval(long millis) {
      this.interval = millis;
      return this;
   }

   public LocationRequest setFastestInterval(long millis) {
      this.fastestInterval = millis;
      return this;
   }
}
