// Stand-in for part of Play services location, which no registry reached here serves (see README).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play services' SettingsClient: decides from the device's LocationManager whether the
 * gps provider, which the request's high accuracy needs, is on, can be turned on, or is missing.
 */
public class SettingsClient {
   public static final int RESOLUTION_REQUIRED = 6;
   public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
   private final Context context;

   SettingsClient(Context context) {
      this.context = context;
   }

   /**
    * The returned task is already complete, unlike Play services, whose task completes later and
    * calls its listeners afterwards.
    */
   public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
      LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         return new Task<>(new LocationSettingsResponse(), null);
      }
      if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
         return new Task<>(null, new ResolvableApiException(RESOLUTION_REQUIRED));
      }
      return new Task<>(null, new ApiException(SETTINGS_CHANGE_UNAVAILABLE));
   }
}
