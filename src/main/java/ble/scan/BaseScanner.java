/*
 * Runs a legacy BLE scan with itself as the callback, turns each result into a device through the
 * subclass's parseDevice, and reports it to one weakly held listener. Every result is posted to
 * the main looper, so parsing and listener calls happen on the main thread.
 */
package ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.dallarex.ble.common.data.BleDevice;

import java.lang.ref.WeakReference;

public abstract class BaseScanner implements BluetoothAdapter.LeScanCallback, ScanParser {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public WeakReference<ScanListener> listener;

    public void removeListener(ScanListener scanListener) {
        // A null token removes every pending posted result, so nothing is delivered after removal.
        handler.removeCallbacksAndMessages(null);
        if (listener != null && scanListener == listener.get())
            listener = null;
        if (BluetoothAdapter.getDefaultAdapter() != null)
            BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BleDevice bleDevice = parseDevice(device, rssi, scanRecord);
                // A null from parseDevice means the scan record is ignored.
                boolean notify = bleDevice != null;
                notify &= listener != null;

                if (notify) {
                    ScanListener scanListener = listener.get();
                    if (scanListener != null) {
                        scanListener.onDeviceFound(bleDevice);
                    }
                }
            }
        });
    }

    public void startScan(ScanListener scanListener) {
        // With Bluetooth off or no adapter, the scan does not start and the listener is not
        // stored.
        if (isBluetoothEnabled() && BluetoothAdapter.getDefaultAdapter() != null) {
            BluetoothAdapter.getDefaultAdapter().startLeScan(this);
            if (listener == null || listener.get() != scanListener) {
                listener = new WeakReference<>(scanListener);
            }
        }
    }

    public boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }
}
