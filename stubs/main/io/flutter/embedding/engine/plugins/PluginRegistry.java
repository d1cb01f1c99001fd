// Stand-in for part of Flutter's embedding, which no registry reached here serves (see README).
package io.flutter.embedding.engine.plugins;

/** Stand-in for Flutter's engine plugin registry. */
public interface PluginRegistry {
   void add(FlutterPlugin plugin);
}
