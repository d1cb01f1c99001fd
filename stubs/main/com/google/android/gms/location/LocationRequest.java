// Stand-in for part of Play services location, which no registry reached here serves (see README).
package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest. The SettingsClient stand-in checks the gps provider
 * whatever the request asks, so its settings are not kept.
 */
public class LocationRequest {
   public static final int PRIORITY_HIGH_ACCURACY = 100;

   public static LocationRequest create() {
      return new LocationRequest();
   }

   /**
    * Ignores its argument, unlike Play services, which keeps it; both interval setters do the
    * same.
    */
   public LocationRequest setPriority(int priority) {
      return this;
   }

   public LocationRequest setInterval(long millis) {
      return this;
   }

   public LocationRequest setFastestInterval(long millis) {
      return this;
   }
}
