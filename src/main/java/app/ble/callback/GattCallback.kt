package app.ble.callback

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * Every callback defaults to doing nothing.
 */
interface GattCallback {

    fun onGattStatusChanged(gatt: BluetoothGatt, status: Int) {}
    fun onGattDisconnected(gatt: BluetoothGatt) {}
    fun onServicesDiscovered(gatt: BluetoothGatt) {}
    fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {}
    fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {}

}
