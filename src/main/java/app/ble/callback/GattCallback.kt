/*
 * Declares hooks for BLE GATT events: RSSI reads, disconnects, service discovery, and
 * characteristic writes and changes. Each hook receives the BluetoothGatt it concerns.
 */
package app.ble.callback

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * Every callback defaults to doing nothing.
 */
interface GattCallback {

    fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int) {}
    fun onGattDisconnected(gatt: BluetoothGatt) {}
    fun onServicesDiscovered(gatt: BluetoothGatt) {}
    fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {}
    fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {}

}
