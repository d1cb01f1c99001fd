// Stand-in for part of Flutter's embedding, which no registry reached here serves (see README).
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

/**
 * Stand-in for Flutter's FlutterActivity (the Flutter embedding is not served here): creates an
 * engine, attaches itself to it, configures it, and hands its results to the engine's plugins.
 */
public class FlutterActivity extends Activity {
   private FlutterEngine flutterEngine;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Builds a bare engine that runs no Dart and shows no view, unlike Flutter's activity.
      flutterEngine = new FlutterEngine(this);
      flutterEngine.attachToActivity(this);
      configureFlutterEngine(flutterEngine);
   }

   public FlutterEngine getFlutterEngine() {
      return flutterEngine;
   }

   /** Registers the generated plugins, as Flutter does. */
   public void configureFlutterEngine(FlutterEngine flutterEngine) {
      GeneratedPluginRegistrant.registerWith(flutterEngine);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      flutterEngine.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      flutterEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   @Override
   protected void onDestroy() {
      // Always destroys the engine, where Flutter keeps an engine it does not own, such as a
      // cached one.
      flutterEngine.destroy();
      super.onDestroy();
   }
}
