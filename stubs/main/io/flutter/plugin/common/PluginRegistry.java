// Stand-in for part of Flutter's embedding, which no registry reached here serves (see README).
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Stand-in for Flutter's plugin callbacks and the older embedding's registrar. */
public interface PluginRegistry {
   interface Registrar {
      Activity activity();

      Context context();

      Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);

      Registrar addActivityResultListener(ActivityResultListener listener);
   }

   interface RequestPermissionsResultListener {
      boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
   }

   interface ActivityResultListener {
      boolean onActivityResult(int requestCode, int resultCode, Intent data);
   }
}
