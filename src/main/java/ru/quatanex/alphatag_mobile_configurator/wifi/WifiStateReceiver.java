/*
 * Turns Wi-Fi state broadcasts into calls of a one-argument Kotlin function with true or false.
 * Only the disabled and enabled states are passed on; the enabling, disabling and unknown states
 * produce no call.
 */
package ru.quatanex.alphatag_mobile_configurator.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import kotlin.jvm.functions.Function1;

public final class WifiStateReceiver extends BroadcastReceiver {
   private final Function1 onWifiStateChanged;

   public WifiStateReceiver(Function1 wiFiStateChanged) {
      super();
      this.onWifiStateChanged = wiFiStateChanged;
   }

   public void onReceive(Context context, Intent intent) {
      // A broadcast without this extra yields WIFI_STATE_UNKNOWN, which matches neither case
      // below, so the function is not called.
      int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
      NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      if(networkInfo != null){
         System.out.print("info not null");
      }
      switch(wifiState) {
      case WifiManager.WIFI_STATE_DISABLED:
         this.onWifiStateChanged.invoke(false);
         break;
      case WifiManager.WIFI_STATE_ENABLED:
         this.onWifiStateChanged.invoke(true);
      }
   }
}
