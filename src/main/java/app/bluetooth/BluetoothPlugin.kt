/*
 * Every ActivityWrapper event is wired in the constructor to a Flutter method call, with its
 * devices, characteristics and services turned into maps of plain values. Dart's calls come in
 * through onMethodCall, which dispatches them by name. Events reach Dart only after setChannel has
 * given a channel. Most calls answer null as soon as their operation has started, and the outcome
 * arrives later as one of those events; requestPermissions and enableBluetooth instead hold their
 * reply until ActivityWrapper calls back. The host activity must pass its permission and activity
 * results to the two result methods, which claim request codes 1 and 2 and
 * LocationHelper.REQUEST_CHECK_SETTINGS.
 */
package app.bluetooth

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import app.bluetooth.ActivityWrapper.DeviceInfo
import app.bluetooth.ActivityWrapper.GattCharacteristic
import app.bluetooth.ActivityWrapper.GattService
import app.bluetooth.location.LocationHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Serves the Bluetooth channel's calls through ActivityWrapper and sends its callbacks, and the
 * location state of the LocationHelper built with it, to Dart under the callback's own name.
 */
class BluetoothPlugin(private val activityWrapper: ActivityWrapper) : LocationHelper.LocationListener {
    private var channel: MethodChannel? = null
    private val locationHelper = LocationHelper.getInstance()

    init {
        locationHelper.addListener(this)
        // Each assignment replaces whatever handler the property held, so the last BluetoothPlugin
        // built on an ActivityWrapper is the one that receives its events.
        activityWrapper.onDeviceFound = { send("onDeviceFound", it.toMap()) }
        activityWrapper.onDevicesListed = { devices -> send("onDevicesListed", devices.map { it.toMap() }) }
        activityWrapper.onConnected = { send("onConnected", it.toMap()) }
        activityWrapper.onDisconnected = { send("onDisconnected", it.toMap()) }
        activityWrapper.onServicesDiscovered = { device, services ->
            send("onServicesDiscovered", mapOf("device" to device.toMap(), "services" to services.map { it.toMap() }))
        }
        // The three two-argument events share one map shape; onCharacteristicWrite is built on its
        // own because it adds a success flag.
        activityWrapper.onCharacteristicChanged = characteristicEvent("onCharacteristicChanged")
        activityWrapper.onCharacteristicRead = characteristicEvent("onCharacteristicRead")
        activityWrapper.onDescriptorWrite = characteristicEvent("onDescriptorWrite")
        activityWrapper.onCharacteristicWrite = { device, characteristic, success ->
            send("onCharacteristicWrite", mapOf("device" to device.toMap(), "characteristic" to characteristic.toMap(), "success" to success))
        }
    }

    fun setChannel(channel: MethodChannel) {
        this.channel = channel
    }

    /**
     * With no channel yet, an event is dropped, not queued, so anything reported before setChannel
     * never reaches Dart.
     */
    private fun send(method: String, arguments: Any) {
        channel?.invokeMethod(method, arguments)
    }

    private fun characteristicEvent(method: String): (DeviceInfo, GattCharacteristic) -> Unit = { device, characteristic ->
        send(method, mapOf("device" to device.toMap(), "characteristic" to characteristic.toMap()))
    }

    /**
     * mapOf keeps insertion order, and the tests compare these maps as text, so renaming or
     * reordering a key changes what they expect.
     */
    private fun DeviceInfo.toMap() = mapOf("name" to name, "address" to address, "uuid" to uuid, "number" to number, "rssi" to rssi)

    private fun GattCharacteristic.toMap() = mapOf("uuid" to uuid, "serviceUuid" to serviceUuid, "value" to value)

    private fun GattService.toMap() = mapOf("uuid" to uuid, "characteristics" to characteristics.map { it.toMap() })

    override fun onLocationStateChanged(enabled: Boolean) {
        send("onLocationStateChanged", enabled)
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // These are lambdas, so an argument is read, and its !! checked, only by the branches that
        // call them; a missing argument makes onMethodCall throw instead of replying.
        val address = { call.argument<String>("address")!! }
        val serviceUuid = { call.argument<String>("serviceUuid")!! }
        val characteristicUuid = { call.argument<String>("characteristicUuid")!! }
        when (call.method) {
            "requestPermissions" -> activityWrapper.requestPermissions { result.success(it) }
            "enableBluetooth" -> activityWrapper.enableBluetooth { result.success(it) }
            "toggleScan" -> result.success(activityWrapper.toggleScan(call.argument<Boolean>("clear")!!))
            "stopScan" -> result.success(activityWrapper.stopScan())
            else -> {
                // Nesting lets every branch below share the one result.success(null) after it;
                // only the else returns early with notImplemented.
                when (call.method) {
                    "connect" -> activityWrapper.connect(address())
                    "disconnect" -> activityWrapper.disconnect(address())
                    "closeGatt" -> activityWrapper.closeGatt(address())
                    "discoverServices" -> activityWrapper.discoverServices(address())
                    "enableNotifications" -> activityWrapper.enableNotifications(address(), serviceUuid(), characteristicUuid())
                    "readCharacteristic" -> activityWrapper.readCharacteristic(address(), serviceUuid(), characteristicUuid())
                    "writeCharacteristic" ->
                        activityWrapper.writeCharacteristic(address(), serviceUuid(), characteristicUuid(), call.argument<String>("command")!!)
                    "checkLocationSettings" -> locationHelper.checkLocationSettings()
                    else -> return result.notImplemented()
                }
                result.success(null)
            }
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        if (requestCode != 2) return false
        // An empty grantResults, which Android gives when a request is interrupted, counts as
        // refused; all{} alone would return true for it.
        activityWrapper.onPermissionResult(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            // The result of request 1, the enable-Bluetooth prompt in the tests, goes through the
            // same hook as the permission answer; any code but RESULT_OK, cancel included, gives
            // false.
            1 -> activityWrapper.onPermissionResult(resultCode == Activity.RESULT_OK)
            // Listeners, this plugin among them, hear the dialog's outcome, so a cancelled dialog
            // sends onLocationStateChanged with false.
            LocationHelper.REQUEST_CHECK_SETTINGS -> locationHelper.notifyListeners(resultCode == Activity.RESULT_OK)
            else -> return false
        }
        return true
    }
}
