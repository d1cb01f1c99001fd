/*
 * Adapts a Kotlin two-argument function into a push to Dart: invoke casts its arguments to a
 * network name and an enabled flag and sends them over the wrapped channel as a wifiStateChanged
 * call with the keys isEnabled and networkName.
 */
package ru.quatanex.alphatag_mobile_configurator.wifi;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;
import java.util.Map;

final class WifiStateNotifier extends Lambda implements Function2 {
   final MethodChannel channel;

   WifiStateNotifier(MethodChannel channel) {
      super(2);
      this.channel = channel;
   }

   /**
    * The cast throws if the second argument is null or not a Boolean.
    */
   public Object invoke(Object networkName, Object isEnabled) {
      this.notifyWifiState((String)networkName, ((Boolean)isEnabled).booleanValue());
      return Unit.INSTANCE;
   }

   public final void notifyWifiState(String networkName, boolean isEnabled) {
      Map<String, Object> changes = new HashMap<>();
      changes.put("isEnabled", isEnabled);
      changes.put("networkName", networkName);
      this.channel.invokeMethod("wifiStateChanged", changes);
   }
}
