/*
 * These tests drive the "ru.quatanex.service/wifi" channel through DartConsole: isWiFiEnabled
 * replies, enableWiFi opens a panel when Wi-Fi is off, state changes are pushed as
 * wifiStateChanged, and destroying the activity stops the pushes. "wifi on Home" turns Wi-Fi on
 * with the network name Home, while a bare "wifi on" leaves the name to come later or not at all.
 */
package ru.quatanex.alphatag_mobile_configurator

import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import console.DartConsole
import console.DartConsole.Companion.show
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiChannelTest {
    private val console = DartConsole().apply { out = {} }.start()

    private fun wifi(method: String) = console.call("ru.quatanex.service/wifi", method)

    private fun pushes() = console.heard.filter { it.second.method == "wifiStateChanged" }.map { show(it.second.arguments) }

    @Test
    fun `the app starts with both channels served`() {
        assertEquals("ru.quatanex.alphatag_mobile_configurator", console.controller.get().packageName)
        assertTrue(wifi("isWiFiEnabled").value is Map<*, *>)
        assertEquals(false, console.call("bluetooth_service", "stopScan").value)
        // A channel that nobody serves replies notImplemented, while the same method on
        // bluetooth_service replies false.
        assertEquals("notImplemented", console.call("other", "stopScan").answer)
    }

    @Test
    fun `isWiFiEnabled replies the state and the network name`() {
        console.execute("wifi on Home")
        assertEquals("{isEnabled: true, networkName: Home}", wifi("isWiFiEnabled").answer)
        console.execute("wifi off")
        assertEquals(false, (wifi("isWiFiEnabled").value as Map<*, *>)["isEnabled"])
    }

    @Test
    fun `enableWiFi opens the connectivity panel when Wi-Fi is off`() {
        console.execute("wifi off")
        assertEquals(true, wifi("enableWiFi").value)
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, console.started[102937]?.action)
        // Turning Wi-Fi off pushed one state and enableWiFi pushed the same state again, so both
        // pushes show it off.
        assertEquals(listOf("{isEnabled: false, networkName: }", "{isEnabled: false, networkName: }"), pushes())

        console.execute("wifi on Home")
        console.started.clear()
        assertEquals(true, wifi("enableWiFi").value)
        // With Wi-Fi on, enableWiFi replies true without starting anything; started was cleared
        // above so that any new start would show.
        assertTrue(console.started.isEmpty())
    }

    @Test
    fun `Wi-Fi state changes are pushed to Dart`() {
        console.execute("wifi off")
        console.execute("wifi on Home")
        assertEquals(listOf("{isEnabled: false, networkName: }", "{isEnabled: true, networkName: Home}"), pushes())
    }

    @Test
    fun `a network name that comes late is reported once, and so is one that never comes`() {
        console.execute("wifi off")
        console.execute("wifi on")
        console.execute("wifi on Home")
        console.execute("wait 6000")
        // Off pushes the first state; "wifi on" with no name pushes nothing yet; the late name
        // Home pushes once; and the 6 000 ms wait adds nothing, leaving 2.
        assertEquals(listOf("{isEnabled: false, networkName: }", "{isEnabled: true, networkName: Home}"), pushes())

        console.execute("wifi off")
        console.execute("wifi on")
        console.execute("wait 6000")
        assertEquals("{isEnabled: true, networkName: <unknown ssid>}", pushes().last())
        // Off makes 3, and a name that never comes is pushed once within the wait, with
        // Robolectric's "<unknown ssid>", making 4.
        assertEquals(4, pushes().size)
    }

    @Test
    fun `destroying the activity releases the Wi-Fi receiver`() {
        console.controller.pause().stop().destroy()
        val application = RuntimeEnvironment.getApplication()
        assertTrue(shadowOf(application).registeredReceivers.none { it.intentFilter.hasAction(WifiManager.WIFI_STATE_CHANGED_ACTION) })
        // The broadcast is sent after destroy, so no receiver is left to turn it into a push.
        application.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pushes().isEmpty())
    }
}
