// Stand-in for part of Play services location, which no registry reached here serves (see README).
package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationSettingsRequest and its Builder. The SettingsClient stand-in
 * checks the gps provider whatever the request holds, so nothing is kept.
 */
public class LocationSettingsRequest {
   public static final class Builder {
      public Builder addLocationRequest(LocationRequest request) {
         return this;
      }

      public Builder setAlwaysShow(boolean show) {
         return this;
      }

      public LocationSettingsRequest build() {
         return new LocationSettingsRequest();
      }
   }
}
