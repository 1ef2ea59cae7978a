/*
 * Turns a raw scan result into a device, returning null to skip it.
 */
package ble.scan;

import android.bluetooth.BluetoothDevice;

import com.dallarex.ble.common.data.BleDevice;

public interface ScanParser {

    BleDevice parseDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

}
