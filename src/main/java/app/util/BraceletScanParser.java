/*
 * Turns raw BLE scan results into bracelet records. parseDevice keeps only devices advertising one
 * fixed name, then parseBraceletDevice pulls power, temperature and three IDs from the first
 * manufacturer-specific PDU of the advertisement. A match is wrapped in a clone of the scan
 * template together with the BluetoothDevice and its RSSI; anything else yields null.
 */
package app.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import ble.scan.BaseScanner;

import com.dallarex.ble.common.data.BleDevice;
import com.dallarex.ble.common.data.advert.BleAdvertisement;
import com.dallarex.ble.common.data.advert.Pdu;
import com.dallarex.bracelet.entity.db.BraceletDevice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 手环扫描解析器
 */

public class BraceletScanParser extends BaseScanner {

    public static final BleDevice scanDeviceTemplate = new BleDevice();
    public static final BraceletDevice braceletTemplate = new BraceletDevice();
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public BleDevice parseDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // TextUtils.equals accepts a null name, so unnamed devices are simply rejected here.
        if (TextUtils.equals("AXA_TRACK", device.getName())) {

            BraceletDevice braceletDevice = parseBraceletDevice(scanRecord, device);

            if (null != braceletDevice) {
                BleDevice scanDevice = scanDeviceTemplate.clone();
                scanDevice.setScanData(braceletDevice);
                scanDevice.setDevice(device);
                scanDevice.setRssi(rssi);
                return scanDevice;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }



    public static BraceletDevice parseBraceletDevice(byte[] scanRecord, BluetoothDevice device) {

        BleAdvertisement record = new BleAdvertisement(scanRecord);
        List<Pdu> pdus = record.getPdus();
        // Only the first PDU of type -1, which is 0xFF read as a signed byte, is used; the loop
        // returns on it.
        for (Pdu tmPdu : pdus) {
            // 0xFF：厂商自定义数据
            if (tmPdu.getType() == -1) {
                BraceletDevice braceletDevice = braceletTemplate.clone();
                braceletDevice.setDeviceName(device.getName());
                braceletDevice.setDeviceMac(device.getAddress());
                // Offsets count from the PDU's start index: +2 power, +3/+4 temperature as whole
                // plus hundredths, +6/+7 and +8/+9 big-endian company and major IDs, +10 unsigned
                // minor ID. Offset +5 is skipped.
                braceletDevice.setPower(scanRecord[tmPdu.getStartIndex() + 2]);
                float temp = scanRecord[tmPdu.getStartIndex() + 3] + scanRecord[tmPdu.getStartIndex() + 4] / 100f;
                braceletDevice.setTemperature(temp);
                int companyID = (scanRecord[tmPdu.getStartIndex() + 6] & 0xFF) * 256 + (scanRecord[tmPdu.getStartIndex() + 7] & 0xFF);
                braceletDevice.setCompanyID(companyID);
                int mayorID = (scanRecord[tmPdu.getStartIndex() + 8] & 0xFF) * 256 + (scanRecord[tmPdu.getStartIndex() + 9] & 0xFF);
                braceletDevice.setMajorID(mayorID);
                braceletDevice.setMinorID(scanRecord[tmPdu.getStartIndex() + 10] & 0xFF);
                Date mDate =  new Date();
                String mId = DATE_FORMAT.format(mDate);
                // The ID is today's date followed by the three IDs as decimal text, so the same
                // bracelet gets one ID per day. Company 1, major 2, minor 3 gives the date then
                // "123".
                braceletDevice.setId(mId + companyID + mayorID + braceletDevice.getMinorID());
                braceletDevice.setRecordTime(new Date());
                return braceletDevice;
            }
        }
        // Reached when the advertisement holds no manufacturer-specific PDU.
        return null;
    }


}
