// Stand-in for part of Play services location, which no registry reached here serves (see README).
package com.google.android.gms.location;

/** Stand-in for Play services' LocationSettingsResponse. */
public class LocationSettingsResponse {
}
