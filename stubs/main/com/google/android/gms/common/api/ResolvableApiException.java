// Stand-in for part of Play services location, which no registry reached here serves (see README).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

/** Stand-in for Play services' ResolvableApiException: the resolution is the location-source settings. */
public class ResolvableApiException extends ApiException {
   public ResolvableApiException(int statusCode) {
      super(statusCode);
   }

   public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
      // Opens the location settings screen directly, unlike Play services, which sends the
      // resolution PendingIntent carried by the status.
      activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
   }
}
