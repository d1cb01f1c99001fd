// Stand-in for part of Play services location, which no registry reached here serves (see README).
package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services location (not served here): LocationServices, SettingsClient,
 * LocationRequest, LocationSettingsRequest and LocationSettingsResponse, with the Task and
 * ApiException stand-ins beside them.
 */
public final class LocationServices {
   public static SettingsClient getSettingsClient(Context context) {
      return new SettingsClient(context);
   }
}
