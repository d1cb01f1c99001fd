/*
 * Drives Bluetooth LE from an Activity: permission and adapter checks, timed scanning, GATT
 * connections and characteristic reads, writes and notifications, with every result reported
 * through the assignable lambda properties. Each scan result becomes a GattClient entry keyed by
 * device address in scannedDevices. When a scan stops, those entries are copied or merged into
 * savedDevices, and findEntry searches both maps, so later connect, read, write and notification
 * calls reach a device by its address alone. GATT callbacks post their reports to the main looper,
 * where entries are looked up. The expected order is requestPermissions, then enableBluetooth,
 * toggleScan, connect, discoverServices and the characteristic calls.
 */
package app.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.util.hexStringToByteArray
import app.util.toHexString

import java.io.ByteArrayInputStream
import java.util.UUID

class ActivityWrapper(private val activity: Activity) {

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that constructs the
     * wrapper. It holds only the scan timeout, which stopScanAndReport clears wholesale.
     */
    private val handler = Handler()
    /**
     * Ten seconds after toggleScan starts a scan, the timeout stops it and reports the devices.
     */
    private val scanTimeoutMillis = 10000L

    var onDevicesListed: (List<DeviceInfo>) -> Unit = {}        //list of devices found during scanning
    var onDeviceFound: (DeviceInfo) -> Unit = {}                //whenever new device found during scanning
    var onConnected: (DeviceInfo) -> Unit = {}                  //whenever connected to ble device
    var onDisconnected: (DeviceInfo) -> Unit = {}               //whenever disconnected from ble device
    var onCharacteristicChanged: (DeviceInfo, GattCharacteristic) -> Unit = { _, _ -> }         //whenever characteristic changed
    var onServicesDiscovered: (DeviceInfo, List<GattService>) -> Unit = { _, _ -> }            //whenever discovered services
    var onPermissionResult: (Boolean) -> Unit = {}              //whenever user granted or not all required ble permissions
    var onDescriptorWrite: (DeviceInfo, GattCharacteristic) -> Unit = { _, _ -> }               //whenever descriptor write finished, also sends data
    var onCharacteristicRead: (DeviceInfo, GattCharacteristic) -> Unit = { _, _ -> }            //whenever characteristic read finished
    var onCharacteristicWrite: (DeviceInfo, GattCharacteristic, Boolean) -> Unit = { _, _, _ -> }    //whenever characteristic write finished

    /**
     * Picks the adapter by API level: from BluetoothManager on API 18 and up, otherwise the
     * default adapter. It is null on hardware without Bluetooth, and every use goes through a null
     * check.
     */
    private var bluetoothAdapter: BluetoothAdapter? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    } else {
        BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Built only by toDeviceInfo. uuid and number come from parseAdvertisement and are empty when
     * the scan record could not be parsed.
     */
    class DeviceInfo(
            val name: String,
            val address: String,
            val uuid: String,
            val number: ByteArray,
            val rssi: Int
    )

    class GattService(
            val uuid: String,
            val characteristics: List<GattCharacteristic>
    )

    /**
     * Copies a characteristic's uuid, its service's uuid and its value at the moment a callback
     * fires. value may be null.
     */
    class GattCharacteristic(
            val uuid: String,
            val serviceUuid: String,
            var value: ByteArray?
    )

    /**
     * rssi is mutable because parseAdvertisement always returns 0 for it, and the scan callbacks
     * fill in the measured value afterwards.
     */
    class AdvertisementData(
            val uuid: String,
            val number: ByteArray,
            var rssi: Int
    ) {
        companion object {
            /**
             * Returned for a missing, empty or truncated scan record. It has rssi 0 and a
             * zero-length number.
             */
            fun createEmpty(): AdvertisementData {
                return AdvertisementData("", ByteArray(0), 0)
            }
        }
    }

    /**
     * Set only by enableBluetooth, on API 21+, while the adapter is on. While it is null, scanning
     * falls back to the adapter's startLeScan and stopLeScan with leScanCallback.
     */
    private var leScanner: BluetoothLeScanner? = null
    /**
     * toggleScan sets this to true after starting a scan, and stopScanAndReport resets it, so
     * toggleScan alternates between starting and stopping.
     */
    private var scanning: Boolean = false

    /**
     * Copied from toggleScan's argument. When it is true, startScan empties scannedDevices, so a
     * scan reports only the devices it sees itself.
     */
    private var clearOnScan: Boolean = true
    /**
     * Entries kept between scans. The timeout replaces this map with scannedDevices, while a
     * manual stop adds only the addresses not already present.
     */
    private val savedDevices = mutableMapOf<String, GattClient>()
    /**
     * One client per address for the current scan. An address already present is skipped, so
     * onDeviceFound fires once per address until the map is cleared.
     */
    private val scannedDevices = mutableMapOf<String, GattClient>()

    /**
     * Used on API 21+ when leScanner is set.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)

            if (result == null) return

            // Only the first result for an address creates an entry; later results for that
            // address, including new RSSI readings, are dropped.
            if (scannedDevices.containsKey(result.device.address).not()) {
                val client = GattClient()
                client.device = result.device
                scannedDevices[result.device.address] = client
                if (result.device.name == "SB_Box"){
                    Log.e("BLEDevice", "${result.device.name}  ${result.device.address}")
                }

                // Without a scan record, client.callback stays null. The device still reaches
                // onDeviceFound, but it is left out of onDevicesListed and of every GATT report,
                // all of which require callback.
                var advertisement = AdvertisementData.createEmpty()
                if (result.scanRecord != null) {
                    advertisement = parseAdvertisement(result.scanRecord?.bytes)
                    advertisement.rssi = result.rssi
                    client.callback = advertisement
                }

                Log.e("BLEDevice", "${result.device.name}  ${result.device.address}")
                onDeviceFound(toDeviceInfo(result.device, advertisement))
            }
        }
    }

    /**
     * Legacy scan path for when leScanner is null. Unlike scanCallback, its default advertisement
     * already carries the RSSI when there is no scan record.
     */
    private val leScanCallback = BluetoothAdapter.LeScanCallback { device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray? ->
        if (device != null) {
            if (scannedDevices.containsKey(device.address).not()) {
                val client = GattClient()
                client.device = device
                scannedDevices[device.address] = client

                var advertisement = AdvertisementData("", ByteArray(0), rssi)
                if (scanRecord != null) {
                    advertisement = parseAdvertisement(scanRecord)
                    advertisement.rssi = rssi
                    client.callback = advertisement
                }

                onDeviceFound(toDeviceInfo(device, advertisement))
            }
        }
    }

    /**
     * One callback instance is shared by every connectGatt call, so each handler tells devices
     * apart by gatt.device.address.
     */
    private val gattCallback = GattCallback()

    @Suppress("unused")
    inner class GattCallback : BluetoothGattCallback() {

        // GATT callbacks are not delivered on the main thread. Posting here keeps findEntry and
        // the user lambdas on the main looper.
        fun runOnMainThread(execute: () -> Unit) {
            Handler(Looper.getMainLooper()).post {
                execute()
            }
        }

        // Reports only the connected and disconnected states, ignoring the status code. Nothing is
        // reported when the entry is missing or has no advertisement data.
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.e("BLE", "connected")
                    gatt ?: return
                    Handler(Looper.getMainLooper()).post {
                        val entry = findEntry(gatt.device.address)
                        if (entry != null && entry.callback != null) {
                            onConnected(toDeviceInfo(gatt.device, entry.callback!!))
                        }
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.e("BLE", "disconnected")
                    gatt ?: return
                    Handler(Looper.getMainLooper()).post {
                        val entry = findEntry(gatt.device.address)
                        if (entry != null && entry.callback != null) {
                            onDisconnected(toDeviceInfo(gatt.device, entry.callback!!))
                        }
                    }
                }
            }
        }

        // A non-success status produces no report. The service list is copied on the callback
        // thread, and the raw services are stored on the entry on the main thread.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return

            gatt ?: return

            val discoveredList = gatt.services.map { service ->
                val characteristics = service.characteristics.map {
                    GattCharacteristic(it.uuid.toString(), service.uuid.toString(), it.value)
                }
                GattService(service.uuid.toString(), characteristics)
            }

            runOnMainThread {
                // The device maps belong to the main thread, so the entry is found and filled here.
                val entry = findEntry(gatt.device.address) ?: return@runOnMainThread
                entry.services = gatt.services
                if (entry.callback != null) {
                    onServicesDiscovered(toDeviceInfo(gatt.device, entry.callback!!), discoveredList)
                }
            }
        }

        // Each notification is copied into a GattCharacteristic tagged with its service uuid
        // before onCharacteristicChanged runs.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            characteristic ?: return
            gatt ?: return

            runOnMainThread {
                val entry = findEntry(gatt.device.address)
                if (entry != null && entry.callback != null) {
                    onCharacteristicChanged(
                            toDeviceInfo(gatt.device, entry.callback!!),
                            GattCharacteristic(
                                    characteristic.uuid.toString(),
                                    characteristic.service.uuid.toString(),
                                    characteristic.value
                            )
                    )
                }
            }
        }

        // Reports the characteristic that owns the written descriptor, not the descriptor itself.
        // Unlike onCharacteristicWrite, the status is not passed on.
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            gatt ?: return
            descriptor ?: return
            runOnMainThread {
                val characteristic = descriptor.characteristic
                val entry = findEntry(gatt.device.address)
                if (entry != null && entry.callback != null) {
                    onDescriptorWrite(
                            toDeviceInfo(gatt.device, entry.callback!!),
                            GattCharacteristic(
                                    characteristic.uuid.toString(),
                                    characteristic.service.uuid.toString(),
                                    characteristic.value
                            )
                    )
                }
            }
        }

        // The status is not checked: onCharacteristicRead receives whatever value the
        // characteristic holds.
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)

            gatt ?: return
            characteristic ?: return

            runOnMainThread {
                val entry = findEntry(gatt.device.address)
                if (entry != null && entry.callback != null) {
                    onCharacteristicRead(
                            toDeviceInfo(gatt.device, entry.callback!!),
                            GattCharacteristic(
                                    characteristic.uuid.toString(),
                                    characteristic.service.uuid.toString(),
                                    characteristic.value
                            )
                    )
                }
            }
        }

        // Only GATT_SUCCESS maps to true in the reported success flag.
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)

            gatt ?: return
            characteristic ?: return

            runOnMainThread {
                val entry = findEntry(gatt.device.address)
                if (entry != null && entry.callback != null) {
                    onCharacteristicWrite(
                            toDeviceInfo(gatt.device, entry.callback!!),
                            GattCharacteristic(
                                    characteristic.uuid.toString(),
                                    characteristic.service.uuid.toString(),
                                    characteristic.value
                            ),
                            status == BluetoothGatt.GATT_SUCCESS
                    )
                }
            }
        }
    }

    /**
     * Starts an unfiltered scan on whichever path leScanner selects. The caller, toggleScan, sets
     * the scanning flag and the timeout.
     */
    private fun startScan() {
        if (clearOnScan) {
            scannedDevices.clear()
        }

        if(leScanner == null){
            bluetoothAdapter?.startLeScan(leScanCallback)
        } else {
            leScanner?.startScan(scanCallback)
        }
    }

    private fun stopScanAndReport() {
        // A scan stopped by hand drops its pending timeout, which would otherwise stop a later scan.
        handler.removeCallbacksAndMessages(null)

        if(leScanner == null){
            bluetoothAdapter?.stopLeScan(leScanCallback)
        } else {
            leScanner?.stopScan(scanCallback)
        }

        // Only entries with both a device and advertisement data are listed. For example, a device
        // found without a scan record reaches onDeviceFound but not this list.
        scanning = false
        onDevicesListed(
                scannedDevices.values
                        .filter { it.device != null && it.callback != null }
                        .map {
                            toDeviceInfo(
                                    it.device!!,
                                    it.callback!!
                            )
                        }
        )
    }

    private fun mergeScannedIntoSaved(){
        // An address already saved keeps its saved client. For example, if saved holds A and the
        // scan found A and B, only B is added. findEntry still finds the newer scanned A first
        // while it remains in scannedDevices.
        val newItems = scannedDevices.filter { savedDevices.contains(it.key).not() }
        savedDevices.putAll(newItems)
    }

    /**
     * Returns null when the address is in neither map. A client in scannedDevices shadows a saved
     * client for the same address, including that client's gatt.
     */
    fun findEntry(address: String): GattClient? {
        /*
         * Search firstly inside current scanned devices list and if not found, inside saved devices list
         */
        return scannedDevices.getOrElse(address, { savedDevices.getOrElse(address, { null }) })
    }

    /**
     * Reads the first three length-prefixed fields of the record. The first is skipped, the
     * second's payload becomes the hex uuid and the third's payload becomes number. For example,
     * [2,9,9, 3,7,0xAB,0xCD, 4,5,1,2,3] gives the hex of AB CD and the number [1,2,3].
     */
    fun parseAdvertisement(scanRecord: ByteArray?): AdvertisementData {
        scanRecord ?: return AdvertisementData.createEmpty()

        val stream = ByteArrayInputStream(scanRecord)
        // read() returns -1 at the end of the stream, so a record that is empty or starts with 0
        // yields the empty result.
        val nextLength = stream.read()
        if (nextLength <= 0) {
            return AdvertisementData.createEmpty()
        }
        val info = ByteArray(nextLength)
        stream.read(info)

        // each following field: length byte (including the type byte), type byte, payload
        val uuidLength = stream.read() - 1
        // A length byte of 1 (type byte only), 0, or -1 at the end of the stream makes this value
        // 0 or negative, so it returns the empty result.
        if (uuidLength <= 0) {
            return AdvertisementData.createEmpty()
        }
        stream.read() // field type
        val uuid = ByteArray(uuidLength)
        stream.read(uuid)
        val uuidString = uuid.toHexString("")

        // A record ending after the uuid field reads -1 here, giving -2 and the empty result.
        val dataLength = stream.read() - 1
        if (dataLength <= 0) {
            return AdvertisementData.createEmpty()
        }
        stream.read() // field type
        val data = ByteArray(dataLength)
        // If the record ends early, read fills fewer bytes and the rest of data stays zero.
        stream.read(data)

        return AdvertisementData(uuidString, data, 0)
    }

    /**
     * A null name or address is replaced by an empty string, so DeviceInfo never holds null.
     */
    fun toDeviceInfo(device: BluetoothDevice, data: AdvertisementData): DeviceInfo {
        return DeviceInfo(if (device.name == null) "" else device.name, if (device.address == null) "" else device.address, data.uuid, data.number, data.rssi)
    }

    /**
     * When the adapter exists but is off, this launches the system enable request with request
     * code 1 and returns without calling proceed; only the stored onPermissionResult is kept.
     * Otherwise it picks the LE scanner on API 21+ and calls proceed(true).
     */
    fun enableBluetooth(proceed: (Boolean) -> Unit) {
        onPermissionResult = proceed

        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled.not()) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            activity.startActivityForResult(enableBtIntent, 1)
            return
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            leScanner = bluetoothAdapter?.bluetoothLeScanner
        }

        proceed(true)
    }

    /**
     * Returns the new scanning state: true after starting, false after stopping. A manual stop
     * merges into savedDevices, while the timeout replaces savedDevices with this scan's entries.
     */
    fun toggleScan(clear: Boolean): Boolean {
        clearOnScan = clear
        if (scanning.not()) {
            // Posted before the scan starts. A manual stop removes it through stopScanAndReport,
            // so it cannot stop a later scan.
            handler.postDelayed({
                savedDevices.clear()
                savedDevices.putAll(scannedDevices)
                stopScanAndReport()
            }, scanTimeoutMillis)

            startScan()
            scanning = true
        } else {
            mergeScannedIntoSaved()
            stopScanAndReport()
            return false
        }
        return true
    }

    /**
     * Same as the stopping branch of toggleScan, but it runs even when no scan is active, still
     * merging and reporting the current scannedDevices.
     */
    fun stopScan() : Boolean {
        mergeScannedIntoSaved()
        stopScanAndReport()
        return false
    }

    /**
     * Requests only the missing permissions, with request code 2. When none are missing,
     * proceed(true) runs at once.
     */
    fun requestPermissions(proceed: (Boolean) -> Unit) {
        val neededPermissions = listOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        )

        onPermissionResult = proceed

        val ungrantedPermissions: MutableList<String> = mutableListOf()
        for (permission in neededPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ungrantedPermissions.add(permission)
            }
        }

        if (ungrantedPermissions.isNotEmpty()) {
            val array = ungrantedPermissions.toTypedArray()
            ActivityCompat.requestPermissions(
                    activity,
                    array,
                    2
            )
        } else {
            proceed(true)
        }
    }

    fun connect(address: String){
        // An unknown address is ignored.
        val entry = findEntry(address)?: return
        // autoConnect is false, so this is a direct connection attempt. Each call closes and
        // replaces the stored gatt.
        entry.gatt?.close()
        // If the entry has no device, gatt becomes null and later GATT calls for this address
        // return early.
        entry.gatt = entry.device?.connectGatt(activity, false, gattCallback)
    }

    /**
     * The outcome arrives later through onConnectionStateChange and onDisconnected. The gatt stays
     * stored until closeGatt or the next connect closes it.
     */
    fun disconnect(address: String) {
        val entry = findEntry(address)?: return
        entry.gatt?.disconnect()
    }

    fun closeGatt(address: String) {
        val entry = findEntry(address)?: return
        entry.gatt?.close()
    }

    /**
     * Needs a gatt set by connect. The result comes back through onServicesDiscovered, which also
     * stores the services on the entry.
     */
    fun discoverServices(deviceAddress: String) {
        val entry = findEntry(deviceAddress)?: return
        val gatt = entry.gatt?: return
        Handler(Looper.getMainLooper()).post { gatt.discoverServices() }
    }

    /**
     * Turns on local notification delivery, then writes the enable value to the characteristic's
     * descriptor. Completion is reported through onDescriptorWrite, and later notifications
     * through onCharacteristicChanged.
     */
    fun enableNotifications(deviceAddress: String, serviceUuid: String, characteristicUuid: String){
        val entry = findEntry(deviceAddress)?: return
        val gatt = entry.gatt?: return

        val characteristic = entry.findCharacteristic(characteristicUuid, serviceUuid) ?: return

        gatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        )

        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt.writeDescriptor(descriptor)
    }

    /**
     * Delegates to the entry; the result comes back through onCharacteristicRead.
     */
    fun readCharacteristic(deviceAddress: String, serviceUuid: String, characteristicUuid: String){
        val entry = findEntry(deviceAddress)?: return
        entry.readCharacteristic(characteristicUuid, serviceUuid)
    }

    /**
     * The hex command is converted with hexStringToByteArray and set on the found characteristic
     * object before the write. Completion comes through onCharacteristicWrite with its success
     * flag.
     */
    fun writeCharacteristic(deviceAddress: String, serviceUuid: String, characteristicUuid: String, command: String){
        val entry = findEntry(deviceAddress)?: return
        val foundCharacteristic = entry.findCharacteristic(characteristicUuid, serviceUuid) ?: return
        (entry.gatt ?: return).writeCharacteristic(
                foundCharacteristic.apply {
                    this.value = command.hexStringToByteArray()
                }
        )
    }
}
