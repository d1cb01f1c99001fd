package io.flutter.embedding.engine.plugins;

/** Stand-in for Flutter's engine plugin registry. */
public interface PluginRegistry {
   void add(FlutterPlugin plugin);
}
