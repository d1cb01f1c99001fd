/*
 * Builds a WifiPlugin for the activity with a new WifiMonitor and attaches it to the engine, so
 * the plugin is already serving its channel when MainActivity stores it.
 */
package ru.quatanex.alphatag_mobile_configurator.wifi;

import ru.quatanex.alphatag_mobile_configurator.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;

public final class WifiPluginFactory {
   public final WifiPlugin create(MainActivity activity, FlutterEngine flutterEngine) {
      WifiMonitor monitor = new WifiMonitor(activity);
      WifiPlugin it = new WifiPlugin(activity, activity.getApplication(), monitor);
      it.attachToEngine(flutterEngine);
      return it;
   }
}
