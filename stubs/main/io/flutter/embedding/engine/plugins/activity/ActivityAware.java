// Stand-in for part of Flutter's embedding, which no registry reached here serves (see README).
package io.flutter.embedding.engine.plugins.activity;

/** Stand-in for Flutter's ActivityAware. */
public interface ActivityAware {
   void onAttachedToActivity(ActivityPluginBinding binding);

   void onDetachedFromActivityForConfigChanges();

   void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

   void onDetachedFromActivity();
}
