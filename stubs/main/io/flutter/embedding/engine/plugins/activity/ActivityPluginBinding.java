// Stand-in for part of Flutter's embedding, which no registry reached here serves (see README).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

/** Stand-in for Flutter's ActivityPluginBinding. */
public interface ActivityPluginBinding {
   Activity getActivity();

   void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);

   /**
    * Flutter's binding also has remove methods and more listener kinds.
    */
   void addActivityResultListener(PluginRegistry.ActivityResultListener listener);
}
