// Stand-in for part of androidx.core, which no registry reached here serves (see README).
package androidx.core.app;

import android.app.Activity;

/** Stand-in for androidx.core's ActivityCompat (not served here): hands on to the platform. */
public class ActivityCompat {
   /**
    * Unlike androidx, no fallback for devices below API 23.
    */
   public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
      activity.requestPermissions(permissions, requestCode);
   }
}
