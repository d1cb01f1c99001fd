/*
 * These tests drive the "bluetooth_service" channel end to end through DartConsole: each one calls
 * methods as Dart would, plays system and device events as console commands, and checks both the
 * replies and the events heard, shown as text with bytes in hex. A reply can come late, so
 * Reply.answer stays null until a command such as "grant" or "result" supplies it. The helpers
 * build up state in order: Bluetooth on, enable, scan, advertise, then offer a service before
 * connecting so that discovery finds it.
 */
package app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import app.bluetooth.location.LocationHelper
import app.util.hexStringToByteArray
import console.DartConsole
import console.DartConsole.Companion.show
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BluetoothChannelTest {
    /**
     * An empty out keeps the console from printing; start() builds MainActivity under Robolectric
     * and begins recording calls to Dart.
     */
    private val console = DartConsole().apply { out = {} }.start()
    private val activity get() = console.controller.get()

    private fun bluetooth(method: String, arguments: Map<String, Any?>? = null) = console.call("bluetooth_service", method, arguments)

    /**
     * Keeps only the calls whose method matches, in arrival order, each rendered by show.
     */
    private fun heard(method: String) = console.heard.filter { it.second.method == method }.map { show(it.second.arguments) }

    /**
     * Bluetooth is switched on first, so enableBluetooth replies at once with no prompt; each
     * device string is "address name record rssi".
     */
    private fun scan(vararg devices: String) {
        console.execute("bluetooth on")
        bluetooth("enableBluetooth")
        bluetooth("toggleScan", mapOf("clear" to true))
        devices.forEach { console.execute("device $it") }
    }

    private fun connected() {
        scan("$ADDRESS Tag1 0201060303AABB05FF01020304 -60")
        // The service is offered before connect, because the console adds a device's offered
        // services to a gatt only when that gatt connects.
        console.execute("service $ADDRESS $SERVICE $CHARACTERISTIC 0102")
        bluetooth("stopScan")
        bluetooth("connect", mapOf("address" to ADDRESS))
        bluetooth("discoverServices", mapOf("address" to ADDRESS))
    }

    @Test
    fun `requestPermissions asks for what is missing and replies whether all was granted`() {
        // The reply waits for the user, so answer is still null until "deny" is played.
        val denied = bluetooth("requestPermissions")
        assertNull(denied.answer)
        val request = shadowOf(activity).lastRequestedPermission
        // Code 2 is the one BluetoothPlugin.onRequestPermissionsResult accepts.
        assertEquals(2, request.requestCode)
        assertEquals(listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        console.execute("deny")
        assertEquals(false, denied.value)

        val granted = bluetooth("requestPermissions")
        console.execute("grant")
        assertEquals(true, granted.value)
        // Once everything is granted, a third call replies true straight away, with no new request
        // to answer.
        assertEquals(true, bluetooth("requestPermissions").value)
    }

    @Test
    fun `enableBluetooth prompts when Bluetooth is off and replies the answer`() {
        console.execute("bluetooth off")
        val accepted = bluetooth("enableBluetooth")
        // The prompt is started under request code 1, which BluetoothPlugin.onActivityResult
        // routes to onPermissionResult.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, console.started[1]?.action)
        console.execute("result 1 ok")
        assertEquals(true, accepted.value)

        val refused = bluetooth("enableBluetooth")
        console.execute("result 1 cancel")
        assertEquals(false, refused.value)

        console.execute("bluetooth on")
        assertEquals(true, bluetooth("enableBluetooth").value)
    }

    @Test
    fun `checkLocationSettings reports the location state, also after the settings dialog`() {
        console.execute("gps on")
        bluetooth("checkLocationSettings")
        // The state comes back as an onLocationStateChanged event, not as the call's reply.
        assertEquals(listOf("true"), heard("onLocationStateChanged"))

        console.execute("gps off")
        bluetooth("checkLocationSettings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, console.started[LocationHelper.REQUEST_CHECK_SETTINGS]?.action)
        console.execute("result ${LocationHelper.REQUEST_CHECK_SETTINGS} cancel")
        // Only the result code decides the new state: a cancelled dialog pushes false.
        assertEquals(listOf("true", "false"), heard("onLocationStateChanged"))
    }

    @Test
    fun `a location setting that cannot be fixed here shows a toast`() {
        // "gps none" removes the GPS provider, which yields a toast and no event.
        console.execute("gps none")
        bluetooth("checkLocationSettings")
        assertEquals("Location settings are inadequate, and cannot be fixed here. Fix in Settings.",
            ShadowToast.getTextOfLatestToast())
        assertTrue(heard("onLocationStateChanged").isEmpty())
    }

    @Test
    fun `a scan reports each new device and lists them when stopped`() {
        // The same address is seen twice, first at -60 and then at -50; it is reported once, and
        // both the event and the later list keep the first sighting's rssi of -60.
        scan("$ADDRESS Tag1 0201060303AABB05FF01020304 -60", "$ADDRESS Tag1 0201060303AABB05FF01020304 -50")
        val device = "{name: Tag1, address: $ADDRESS, uuid: AABB, number: 01020304, rssi: -60}"
        assertEquals(listOf(device), heard("onDeviceFound"))
        // While a scan runs, toggleScan stops it and replies false, and stopping sends the list of
        // devices found.
        assertEquals(false, bluetooth("toggleScan", mapOf("clear" to true)).value)
        assertEquals(listOf("[$device]"), heard("onDevicesListed"))
    }

    @Test
    fun `the legacy scan, used when Bluetooth was off, reports devices too`() {
        console.execute("bluetooth off")
        bluetooth("toggleScan", mapOf("clear" to true))
        console.execute("device $ADDRESS Tag1 0201060303AABB05FF01020304 -60")
        assertEquals(listOf("{name: Tag1, address: $ADDRESS, uuid: AABB, number: 01020304, rssi: -60}"), heard("onDeviceFound"))
    }

    @Test
    fun `a device without a scan record is found but not listed`() {
        // "-" stands for no scan record: the device is reported with empty uuid and number and
        // rssi 0, although -60 was given, and the list leaves it out.
        scan("$ADDRESS Tag1 - -60")
        assertEquals(listOf("{name: Tag1, address: $ADDRESS, uuid: , number: , rssi: 0}"), heard("onDeviceFound"))
        bluetooth("stopScan")
        assertEquals(listOf("[]"), heard("onDevicesListed"))
    }

    @Test
    fun `a scan stops and lists its devices after ten seconds`() {
        scan("$ADDRESS Tag1 0201060303AABB05FF01020304 -60")
        // 9 999 ms is one short of the ten-second limit; the next millisecond reaches it and the
        // scan lists its devices by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999))
        assertTrue(heard("onDevicesListed").isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, heard("onDevicesListed").size)
        // True shows that the timeout left the scan stopped, so this toggle starts a new one.
        assertEquals(true, bluetooth("toggleScan", mapOf("clear" to true)).value)

        // A scan stopped by hand and started again runs its own ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(false, bluetooth("toggleScan", mapOf("clear" to true)).value)
        assertEquals(true, bluetooth("toggleScan", mapOf("clear" to true)).value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999))
        // Had the first timer survived the manual stop, it would have fired 5 000 ms into this
        // wait and made the count 3.
        assertEquals(2, heard("onDevicesListed").size)
    }

    @Test
    fun `parseAdvertisement reads the second field as uuid and the third as number, or gives an empty result`() {
        // A bare ActivityWrapper is enough here, since parseAdvertisement is called directly,
        // without the channel.
        val wrapper = ActivityWrapper(activity)
        // The record holds three length-prefixed fields, 020106, 0303AABB and 05FF01020304; the
        // second gives uuid AABB and the third gives number 01020304.
        val parsed = wrapper.parseAdvertisement("0201060303AABB05FF01020304".hexStringToByteArray())
        assertEquals("AABB", parsed.uuid)
        assertArrayEquals("01020304".hexStringToByteArray(), parsed.number)
        // Each case stops short at a different point: no record, no bytes, a zero-length field,
        // only the first field, no third field, and a third field whose length 01 covers just its
        // type byte.
        for (record in listOf(null, "", "00", "020106", "0201060303AABB", "0201060303AABB01FF")) {
            val empty = wrapper.parseAdvertisement(record?.hexStringToByteArray())
            assertEquals("", empty.uuid)
            assertEquals(0, empty.number.size)
        }
    }

    @Test
    fun `connect, disconnect and closeGatt reach the device`() {
        scan("$ADDRESS Tag1 0201060303AABB05FF01020304 -60")
        bluetooth("stopScan")
        bluetooth("connect", mapOf("address" to ADDRESS))
        assertEquals(listOf(DEVICE), heard("onConnected"))
        bluetooth("disconnect", mapOf("address" to ADDRESS))
        assertEquals(listOf(DEVICE), heard("onDisconnected"))
        bluetooth("closeGatt", mapOf("address" to ADDRESS))
        // gatt() uses single(), so this also fails if connect opened more than one gatt.
        assertTrue(shadowOf(gatt()).isClosed)
    }

    @Test
    fun `discoverServices reports the services and their characteristics`() {
        connected()
        assertEquals(listOf("{device: $DEVICE, services: [{uuid: $SERVICE, characteristics: [{uuid: $CHARACTERISTIC, serviceUuid: $SERVICE, value: 0102}]}]}"),
            heard("onServicesDiscovered"))
    }

    @Test
    fun `enableNotifications writes the descriptor, then each notification reaches Dart`() {
        connected()
        bluetooth("enableNotifications", CHARACTERISTIC_ARGUMENTS)
        // Writing the descriptor sends onDescriptorWrite with the characteristic, whose value is
        // still the offered 0102.
        assertEquals(listOf("{device: $DEVICE, characteristic: {uuid: $CHARACTERISTIC, serviceUuid: $SERVICE, value: 0102}}"), heard("onDescriptorWrite"))
        console.execute("notify $ADDRESS $CHARACTERISTIC 0A0B")
        // The console sets the new value and calls the gatt callback, so the event carries 0A0B.
        assertEquals(listOf("{device: $DEVICE, characteristic: {uuid: $CHARACTERISTIC, serviceUuid: $SERVICE, value: 0A0B}}"), heard("onCharacteristicChanged"))
    }

    @Test
    fun `readCharacteristic and writeCharacteristic report the value and the outcome`() {
        connected()
        bluetooth("readCharacteristic", CHARACTERISTIC_ARGUMENTS)
        assertEquals(listOf("{device: $DEVICE, characteristic: {uuid: $CHARACTERISTIC, serviceUuid: $SERVICE, value: 0102}}"), heard("onCharacteristicRead"))
        bluetooth("writeCharacteristic", CHARACTERISTIC_ARGUMENTS + ("command" to "C0FFEE"))
        // The hex command C0FFEE arrives as bytes, checked on the gatt below, and the write event
        // carries the new value and success true.
        assertEquals(listOf("{device: $DEVICE, characteristic: {uuid: $CHARACTERISTIC, serviceUuid: $SERVICE, value: C0FFEE}, success: true}"),
            heard("onCharacteristicWrite"))
        assertArrayEquals("C0FFEE".hexStringToByteArray(), shadowOf(gatt()).latestWrittenBytes)
    }

    @Test
    fun `an unknown method is not implemented`() {
        // "pair" falls through to the inner else, which returns notImplemented before
        // success(null) could run.
        assertEquals("notImplemented", bluetooth("pair").answer)
    }

    /**
     * Looks up, through the system BluetoothManager, the connections opened to ADDRESS.
     */
    private fun gatt() = shadowOf((activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(ADDRESS)).bluetoothGatts.single()

    private companion object {
        const val ADDRESS = "AA:BB:CC:DD:EE:01"
        const val SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
        const val CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb"
        // DEVICE is the map BluetoothPlugin builds for the scanned device, as show prints it.
        const val DEVICE = "{name: Tag1, address: $ADDRESS, uuid: AABB, number: 01020304, rssi: -60}"
        // These keys are the ones read by the address, serviceUuid and characteristicUuid lambdas
        // in onMethodCall.
        val CHARACTERISTIC_ARGUMENTS = mapOf("address" to ADDRESS, "serviceUuid" to SERVICE, "characteristicUuid" to CHARACTERISTIC)
    }
}
