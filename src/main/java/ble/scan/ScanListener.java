/*
 * Callback that receives each device a scanner has parsed from a scan result.
 */
package ble.scan;

import com.dallarex.ble.common.data.BleDevice;

public interface ScanListener {
    void onDeviceFound(BleDevice device);
}
