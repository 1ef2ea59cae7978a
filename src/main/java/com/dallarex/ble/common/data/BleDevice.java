/*
 * Mutable holder passed on from scanning. The scan parser's result is kept as an untyped Object,
 * so readers must cast it to whatever type the parser produced.
 */
package com.dallarex.ble.common.data;

import android.bluetooth.BluetoothDevice;

/**
 * One scan result: the device, its signal strength and what the scan parser made of its
 * advertisement.
 */
public class BleDevice implements Cloneable {
    public Object scanData;
    public BluetoothDevice device;
    public int rssi;

    public Object getScanData() {
        return scanData;
    }

    public void setScanData(Object scanData) {
        this.scanData = scanData;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public BleDevice clone() {
        try {
            // Object.clone copies the fields, so the copy shares the same BluetoothDevice and
            // scanData objects. The catch cannot run because the class implements Cloneable.
            return (BleDevice) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
