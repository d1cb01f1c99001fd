package ru.quatanex.alphatag_mobile_configurator.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import kotlin.jvm.functions.Function1;

public final class WifiStateReceiver extends BroadcastReceiver {
   private final Function1 onWifiStateChanged;

   public WifiStateReceiver(Function1 wiFiStateChanged) {
      super();
      this.onWifiStateChanged = wiFiStateChanged;
   }

   public void onReceive(Context context, Intent intent) {
      // A missing extra defaults to 4, WifiManager's unknown state, which matches no case, so no
      // callback fires.
      int wifiState = intent.getIntExtra("wifi_state", 4);
      NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
      if(networkInfo != null){
         System.out.print("info not null");
      }
      // Transitional states such as enabling or disabling are ignored, so the callback only ever
      // gets a final on or off.
      switch(wifiState) {
      case 1: //wifi disabled
         this.onWifiStateChanged.invoke(false);
         break;
      case 3: //wifi enabled
         this.onWifiStateChanged.invoke(true);
      }
   }
}
