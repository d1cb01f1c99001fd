// Stand-in for part of Flutter's embedding, which no registry reached here serves (see README).
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Flutter's FlutterEngine (the Flutter embedding is not served here). It attaches the
 * plugins added to it to itself and to the attached activity, and hands that activity's results to
 * the listeners the plugins added until one consumes them.
 */
public class FlutterEngine {
   private final Context context;
   private final DartExecutor dartExecutor = new DartExecutor();
   private final List<FlutterPlugin> plugins = new ArrayList<>();
   private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
   private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
   private ActivityPluginBinding activityBinding;

   public FlutterEngine(Context context) {
      this.context = context.getApplicationContext();
   }

   public DartExecutor getDartExecutor() {
      return dartExecutor;
   }

   public PluginRegistry getPlugins() {
      // Adds every plugin, even a second one of the same class, which Flutter's registry skips
      // with a warning.
      return plugin -> {
         plugins.add(plugin);
         plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, this));
         if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
         }
      };
   }

   public void attachToActivity(Activity activity) {
      // Replaces any earlier binding without detaching plugins or dropping its listeners, unlike
      // Flutter, which detaches the old activity first.
      activityBinding = new ActivityPluginBinding() {
         public Activity getActivity() {
            return activity;
         }

         public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
         }

         public void addActivityResultListener(ActivityResultListener listener) {
            activityResultListeners.add(listener);
         }
      };
      for (FlutterPlugin plugin : plugins) {
         if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
   }

   /** Detaches the plugins from the activity, then from this engine, which is done with. */
   public void destroy() {
      for (FlutterPlugin plugin : plugins) {
         if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
         plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(context, this));
      }
      activityBinding = null;
      activityResultListeners.clear();
      permissionListeners.clear();
   }

   public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      // Stops at the first listener that consumes the result, whereas Flutter calls every listener
      // and reports whether any consumed it; permission results below work the same way.
      for (ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
         if (listener.onActivityResult(requestCode, resultCode, data)) return true;
      }
      return false;
   }

   public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      for (RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
         if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) return true;
      }
      return false;
   }
}
