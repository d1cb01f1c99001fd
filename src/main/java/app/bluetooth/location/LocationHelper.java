/*
 * Holds one process-wide helper that checks whether GPS is on and, through the Play Services
 * settings client, can ask the user to turn it on, reporting success to registered listeners.
 * Calling init is required before getInstance returns anything other than null. Each init replaces
 * the instance, and listeners on the old instance are not carried over. The constructor builds one
 * high-accuracy location request and derives a settings request from it once.
 * checkLocationSettings notifies listeners right away when GPS is on, and otherwise starts an
 * asynchronous settings check.
 */
package app.bluetooth.location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LocationHelper {

    private static LocationHelper instance;
    /**
     * The settings check casts this to Activity, so it must be an Activity whenever
     * checkLocationSettings runs.
     */
    private Context context;
    private LocationManager locationManager;
    private LocationRequest locationRequest;
    /**
     * Being a set, a listener added twice is stored and notified once, and the order of
     * notification is not defined.
     */
    private Set<LocationListener> listeners = new HashSet();
    /**
     * The resolution dialog's result returns to the activity's onActivityResult under this request
     * code.
     */
    public static int REQUEST_CHECK_SETTINGS = 2385;
    private LocationSettingsRequest settingsRequest;
    private SettingsClient settingsClient;

    public static void init(Context context) {
        instance = new LocationHelper(context);
    }

    public static LocationHelper getInstance() {
        return instance;
    }

    private LocationHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.settingsClient = LocationServices.getSettingsClient(context);
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The values are milliseconds: the regular interval is 10 s and the fastest is 2 s.
        this.locationRequest.setInterval(10000L);
        this.locationRequest.setFastestInterval(2000L);
        // settingsRequest is built from locationRequest as configured above, so changes to that
        // request belong before builder.build().
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(this.locationRequest);
        builder.setAlwaysShow(true);
        this.settingsRequest = builder.build();
    }

    public void checkLocationSettings() {
        if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Task<LocationSettingsResponse> task = this.settingsClient.checkLocationSettings(this.settingsRequest);
            // Passing the activity ties both listeners to it, so they are dropped if the activity
            // stops before the task finishes.
            task.addOnSuccessListener((Activity) this.context, response -> notifyListeners(true));
            task.addOnFailureListener((Activity) this.context, exc -> {
                int statusCode = ((ApiException) exc).getStatusCode();
                // Code 6 falls through to the resolution dialog, code 8502 logs and shows a toast,
                // and any other code returns without notifying listeners.
                if (statusCode != 6) {
                    if (statusCode != 8502) {
                        return;
                    }
                    Log.e("ContentValues", "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
                    Toast.makeText(this.context, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The outcome of the dialog is not seen here; it arrives through the activity's
                // result callback.
                try {
                    ((ResolvableApiException) exc).startResolutionForResult((Activity) this.context, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException unused) {
                    Log.i("ContentValues", "PendingIntent unable to execute request.");
                }
            });
            return;
        }
        // GPS is already on, so no settings check is needed.
        notifyListeners(true);
    }

    public void addListener(LocationListener locationListener) {
        this.listeners.add(locationListener);
    }

    /**
     * Calls each registered listener with the given value on the calling thread; with no listeners
     * it does nothing.
     */
    public void notifyListeners(boolean enabled) {
        Iterator<LocationListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onLocationStateChanged(enabled);
        }
    }

    public void removeListener(LocationListener locationListener) {
        this.listeners.remove(locationListener);
    }

    public interface LocationListener {
        void onLocationStateChanged(boolean enabled);
    }
}
