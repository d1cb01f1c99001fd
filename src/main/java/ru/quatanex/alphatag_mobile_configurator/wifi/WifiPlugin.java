/*
 * Carries Wi-Fi state between Android and Dart over a named method channel, with the monitor doing
 * the actual Wi-Fi queries and changes. attachToEngine must run before any traffic: it gives the
 * monitor a notifier that pushes state changes to Dart, and it installs a handler that answers the
 * isWiFiEnabled and enableWiFi calls through the monitor. release unregisters the monitor when the
 * activity is torn down. Both activity callbacks report the result as unhandled.
 */
package ru.quatanex.alphatag_mobile_configurator.wifi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import ru.quatanex.alphatag_mobile_configurator.listener.ActivityListener;

public final class WifiPlugin implements ActivityListener {
   private final Activity activity;
   private final Application application;
   private final WifiMonitor service;
   /**
    * The Dart side must open a MethodChannel with this exact name to exchange messages with this
    * plugin.
    */
   private final String channelName;

   public WifiPlugin(Activity activity, Application application, WifiMonitor service) {
      this.activity = activity;
      this.application = application;
      this.service = service;
      this.channelName = "ru.quatanex.service/wifi";
   }

   public void release() {
      this.service.unregister();
   }

   public final void attachToEngine(final FlutterEngine flutterEngine) {
      DartExecutor dartExecutor = flutterEngine.getDartExecutor();
      BinaryMessenger messenger = dartExecutor.getBinaryMessenger();
      MethodChannel channel = new MethodChannel(messenger, this.channelName);
      // The notifier wraps this channel, so state changes the monitor reports reach Dart as
      // wifiStateChanged calls.
      this.service.setListener(new WifiStateNotifier(channel));
      channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
         public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
            String method = call.method;
            // A call with a null method name gets no reply at all.
            if (method != null) {
               Object response;
               // Any unmatched method returns without calling result.
               switch(method) {
               case "isWiFiEnabled":
                  // The reply is a map such as {isEnabled: true, networkName: current SSID}, built
                  // from the monitor's two queries.
                  Map<String, Object> state = new HashMap<>();
                  state.put("isEnabled", WifiPlugin.this.service.isWifiEnabled(WifiPlugin.this.application));
                  state.put("networkName", WifiPlugin.this.service.getCurrentSsid(WifiPlugin.this.application));
                  response = state;
                  break;
               case "enableWiFi":
                  if(!WifiPlugin.this.service.isWifiEnabled(WifiPlugin.this.application)){
                     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        // Apps cannot toggle Wi-Fi directly on Android 10+, so open the connectivity panel instead
                        Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                        // This panel's result comes back through onActivityResult, which returns
                        // false, so nothing here waits for it.
                        WifiPlugin.this.activity.startActivityForResult(panelIntent,102937);
                        // Right away, before the user acts in the panel, this passes the monitor's
                        // listener an empty network name and false.
                        WifiPlugin.this.service.getListener().invoke("",false);
                     }else {
                        WifiPlugin.this.service.enableWifi(WifiPlugin.this.application);
                     }
                  }

                  // true only means the request was handled, not that Wi-Fi is now on; it is also
                  // returned when Wi-Fi was already enabled.
                  response = true;
                  break;
               default:
                  return;
               }

               result.success(response);
            }
         }
      });
   }

   public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      return ActivityListener.ActivityListenerDefaults.defaultOnActivityResult(this, requestCode, resultCode, data);
   }

   public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      return ActivityListener.ActivityListenerDefaults.defaultOnRequestPermissionsResult(this, requestCode, permissions, grantResults);
   }
}
