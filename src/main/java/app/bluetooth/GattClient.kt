/*
 * Per-device state that other code fills in: gatt after connecting and services after discovery,
 * so until discovery every lookup finds nothing. readCharacteristic starts a read only when the
 * service, its characteristic and gatt are all present, and otherwise does nothing.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import java.util.UUID

/**
 * One known device: what its scan reported, its connection, and the services found on it.
 */
class GattClient {
    var device: BluetoothDevice? = null
    var callback: ActivityWrapper.AdvertisementData? = null
    var gatt: BluetoothGatt? = null
    var services: List<BluetoothGattService> = emptyList()

    fun findCharacteristic(characteristicUuid: String, serviceUuid: String): BluetoothGattCharacteristic? {
        // UUID.fromString throws on a malformed string, so a bad UUID from Dart fails here instead
        // of giving null.
        val service = services.firstOrNull { it.uuid == UUID.fromString(serviceUuid) } ?: return null
        return service.getCharacteristic(UUID.fromString(characteristicUuid))
    }

    fun readCharacteristic(characteristicUuid: String, serviceUuid: String) {
        val characteristic = findCharacteristic(characteristicUuid, serviceUuid) ?: return
        gatt?.readCharacteristic(characteristic)
    }
}
