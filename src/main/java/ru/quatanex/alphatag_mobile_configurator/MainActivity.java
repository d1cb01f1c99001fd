/*
 * Hosts the Flutter UI and passes Android activity callbacks to native helpers that are registered
 * when the engine is configured. Activity results and permission results go to each listener in
 * list order, and the first listener to return true stops the loop. Every listener is released
 * when the activity is destroyed.
 */
package ru.quatanex.alphatag_mobile_configurator;

import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.List;

import ru.quatanex.alphatag_mobile_configurator.listener.ActivityListener;
import ru.quatanex.alphatag_mobile_configurator.wifi.WifiPluginFactory;

public final class MainActivity extends FlutterActivity {
   /**
    * Filled only in configureFlutterEngine; its order decides which listener may consume a
    * callback first.
    */
   private final List<ActivityListener> activityListeners = new ArrayList<>();

   public void configureFlutterEngine(FlutterEngine flutterEngine) {
      super.configureFlutterEngine(flutterEngine);
      this.activityListeners.add(new WifiPluginFactory().create(this, flutterEngine));
   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      for (ActivityListener listener : this.activityListeners) {
         // True means the callback was handled, so later listeners never see it; WifiPlugin always
         // returns false.
         if (listener.onActivityResult(requestCode, resultCode, data)) {
            break;
         }
      }

   }

   protected void onDestroy() {
      super.onDestroy();
      for (ActivityListener listener : this.activityListeners) {
         listener.release();
      }

   }

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      for (ActivityListener listener : this.activityListeners) {
         if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            break;
         }
      }

   }
}
