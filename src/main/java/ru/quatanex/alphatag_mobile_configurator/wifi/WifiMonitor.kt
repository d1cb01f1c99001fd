/*
 * Watches Wi-Fi state changes and reports the current network name with the enabled flag to a
 * replaceable listener. Construction starts a scan and registers a receiver on the activity whose
 * callback runs handleWifiState, and unregister removes it. When Wi-Fi is on but the name is not
 * yet known, a timer polls for it once a second on the UI thread and reports at most once.
 */
package ru.quatanex.alphatag_mobile_configurator.wifi

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.net.wifi.WifiManager
import java.util.Timer
import java.util.TimerTask

class WifiMonitor(private val activity: Activity) {
    /**
     * Starts as a no-op, so reports that arrive before a caller assigns a listener are dropped.
     */
    var listener: (ssid:String, connected:Boolean) -> Unit = DefaultListener::onResult
    private val receiver: WifiStateReceiver

    init {
        val intentFilter = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        receiver = WifiStateReceiver { enabled:Boolean -> handleWifiState(enabled) }
        wifiManager.startScan()
        activity.registerReceiver(receiver, intentFilter)
    }

    fun enableWifi(app: Application) {
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager?)?.setWifiEnabled(true)
    }

    fun unregister() {
        activity.unregisterReceiver(receiver)
    }

    private object DefaultListener {
        fun onResult(ssid:String, connected: Boolean) {
            // no-op until a listener is set
        }
    }

    fun isWifiEnabled(app: Application):Boolean {
        val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        return wifiManager?.isWifiEnabled ?: false
    }

    fun getCurrentSsid(app: Application):String {

        // Quote characters are stripped, so a name read with surrounding quotes comes back without
        // them; a missing manager or missing connection info gives an empty string.
        val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        return wifiManager?.connectionInfo?.ssid?.replace("\"", "") ?: ""
    }

    private fun handleWifiState(enabled:Boolean) {
        var ssid = if(enabled) getCurrentSsid(activity.application) else ""
        // The placeholder "<unknown ssid>" counts as not yet known, the same as an empty name.
        if(enabled && (ssid.length == 0 || ssid == "<unknown ssid>")) {
            // poll for the network name once per second, giving up after 5 seconds
            var elapsed = 0
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    activity.runOnUiThread {
                        // A tick queued before the timer stopped has nothing left to report.
                        if(elapsed >= 5000) return@runOnUiThread
                        ssid = getCurrentSsid(activity.application)
                        // The timer stops once the ssid is found and reported.
                        if(ssid.length > 0 && ssid != "<unknown ssid>") {
                            // Jumping to 5000 makes any tick already queued on the UI thread
                            // return early.
                            elapsed = 5000
                            timer.cancel()
                            listener(ssid,enabled)
                            return@runOnUiThread
                        }
                        elapsed += 1000
                        // After five unsuccessful ticks, elapsed reaches 5000 and the last value
                        // read is reported, even if it is empty or the placeholder.
                        if(elapsed >= 5000) {
                            timer.cancel()
                            listener(ssid,enabled)
                        }
                    }
                }
            }, 0, 1000)
        }
        else {
            listener(ssid, enabled)
        }

    }
}
