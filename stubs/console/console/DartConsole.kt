// Stand-in for the Dart side, the Android system and the BLE device: the start command's console (see README).
package console

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import app.util.hexStringToByteArray
import app.util.toHexString
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import ru.quatanex.alphatag_mobile_configurator.MainActivity
import java.time.Duration
import java.util.UUID
import java.util.function.BiConsumer
import kotlin.system.exitProcess

/**
 * Stand-in for the hosts around the app, and the README's start command: MainActivity runs under
 * Robolectric, this console plays the Dart side, which calls the two channels, and the events of
 * the Android system and of the BLE device, one command a line from standard input.
 */
@RunWith(RobolectricTestRunner::class)
class DartConsole {
    /** A reply to a call from the Dart side: null until it comes, then the value, an error or notImplemented. */
    class Reply(var answer: String? = null, var value: Any? = null)

    /** Each call the platform made to Dart, with its channel. */
    val heard = mutableListOf<Pair<String, MethodCall>>()
    /** The intents the app started for a result, by request code, until answered. */
    val started = mutableMapOf<Int, Intent>()
    var out: (String) -> Unit = ::println
    lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val devices = mutableMapOf<String, MutableList<BluetoothGattService>>()
    private var answeredPermissions: ShadowActivity.PermissionsRequest? = null
    private var toasts = 0
    private val adapter get() = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val wifiManager get() = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun start(): DartConsole {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.flutterEngine.dartExecutor.dartSide = BiConsumer { channel, call ->
            heard.add(channel to call)
            out("$channel <- ${call.method} ${show(call.arguments)}")
        }
        return this
    }

    @Test
    fun run() {
        start()
        generateSequence(::readLine).forEach(::execute)
        controller.pause().stop().destroy()
    }

    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        val answer = { text: String, value: Any? ->
            reply.answer = text
            reply.value = value
            out("$channel $method -> $text")
        }
        activity.flutterEngine.dartExecutor.call(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer(show(result), result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode $errorMessage", null)
            override fun notImplemented() = answer("notImplemented", null)
        })
        idle()
        return reply
    }

    fun execute(line: String) {
        val words = line.trim().split(Regex("\\s+"), limit = 4)
        try {
            when (words[0]) {
                "" -> {}
                "call" -> call(words[1], words[2], words.getOrNull(3)?.let { json ->
                    JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
                })
                "wifi" -> wifi(on(words[1]), words.getOrNull(2) ?: "")
                "bluetooth" -> shadowOf(adapter).setEnabled(on(words[1]))
                "gps" -> with(shadowOf(activity.getSystemService(LocationManager::class.java))) {
                    if (words[1] == "none") removeProvider(LocationManager.GPS_PROVIDER)
                    else setProviderEnabled(LocationManager.GPS_PROVIDER, on(words[1]))
                }
                "grant", "deny" -> answerPermissions(words[0] == "grant")
                "result" -> {
                    val code = words[1].toInt()
                    shadowOf(activity).receiveResult(started.remove(code) ?: return out("no activity started for $code"),
                        if (on(words[2], "ok", "cancel")) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                }
                "device" -> advertise(words[1], words[2], words[3].split(" ").let { (if (it[0] == "-") null else it[0].hexStringToByteArray()) to it[1].toInt() })
                "service" -> offer(words[1], words[2], words[3].split(" ").let { UUID.fromString(it[0]) to it[1].hexStringToByteArray() })
                "notify" -> notify(words[1], UUID.fromString(words[2]), words[3].hexStringToByteArray())
                "wait" -> repeat(words[1].toInt() / 100) {
                    Thread.sleep(100)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                }
                else -> return out("unknown command: ${words[0]}")
            }
            idle()
        } catch (e: Exception) {
            out("cannot read \"$line\": $e")
        }
    }

    private fun on(word: String, yes: String = "on", no: String = "off") =
        if (word == yes) true else if (word == no) false else throw IllegalArgumentException("$yes or $no, not $word")

    /** Runs what the app posted, then tells the activities it started for a result and the toasts it showed. */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val next = shadowOf(activity).nextStartedActivityForResult ?: break
            started[next.requestCode] = next.intent
            out("started ${next.intent.action} for result ${next.requestCode}")
        }
        while (toasts < ShadowToast.shownToastCount()) out("toast ${ShadowToast.getTextOfLatestToast()}").also { toasts++ }
    }

    /** Wi-Fi's state changes are broadcast; a name given while Wi-Fi stays on is only there to be read. */
    private fun wifi(enabled: Boolean, ssid: String) {
        val changed = wifiManager.isWifiEnabled != enabled
        wifiManager.setWifiEnabled(enabled)
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also { if (ssid.isNotEmpty()) shadowOf(it).setSSID(ssid) })
        if (changed) activity.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, if (enabled) WifiManager.WIFI_STATE_ENABLED else WifiManager.WIFI_STATE_DISABLED))
    }

    /**
     * The last permission request is answered all at once, every permission granted or every one
     * denied, unlike the Android dialog, where the user can grant some and deny others; a request
     * already answered is not answered again.
     */
    private fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === answeredPermissions) return out("no permission request pending")
        answeredPermissions = request
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    /** The device advertises to the running scan (with no record for "-"); a connection to it succeeds and finds the services it offers. */
    private fun advertise(address: String, name: String, record: Pair<ByteArray?, Int>) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            devices[address]?.forEach { addService(gatt, it) }
            shadowOf(gatt).notifyConnection(address)
        }
        shadowOf(adapter).leScanCallbacks.forEach { it.onLeScan(device, record.second, record.first) }
        adapter.bluetoothLeScanner?.let { shadowOf(it).scanCallbacks }?.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, record.first?.let { ScanRecord.parseFromBytes(it) }, record.second, SystemClock.elapsedRealtimeNanos()))
        }
    }

    private fun offer(address: String, serviceUuid: String, characteristic: Pair<UUID, ByteArray>) {
        val services = devices.getOrPut(address) { mutableListOf() }
        val service = services.firstOrNull { it.uuid == UUID.fromString(serviceUuid) }
            ?: BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).also { services.add(it) }
        val offered = BluetoothGattCharacteristic(characteristic.first,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        offered.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        offered.value = characteristic.second
        service.addCharacteristic(offered)
        gatts(address).forEach { addService(it, service) }
    }

    private fun addService(gatt: BluetoothGatt, service: BluetoothGattService) {
        shadowOf(gatt).addDiscoverableService(service)
        service.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
    }

    private fun notify(address: String, characteristicUuid: UUID, value: ByteArray) {
        val characteristic = devices[address].orEmpty().firstNotNullOf { it.getCharacteristic(characteristicUuid) }
        characteristic.value = value
        gatts(address).forEach { shadowOf(it).gattCallback.onCharacteristicChanged(it, characteristic, value) }
    }

    /** The device's open connections: a closed one hears nothing more. */
    private fun gatts(address: String) = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.filterNot { shadowOf(it).isClosed }

    companion object {
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Shows a value as Dart would print it, with bytes in hex. */
        fun show(value: Any?): String = when (value) {
            is ByteArray -> value.toHexString("")
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            else -> value.toString()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(DartConsole::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
