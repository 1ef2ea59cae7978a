/*
 * Splits raw BLE advertisement bytes into Pdu objects when built from bytes, and carries both the
 * bytes and that list through a Parcel, where the list is restored as written rather than parsed
 * again.
 */
package com.dallarex.ble.common.data.advert;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE广播解析
 */
public class BleAdvertisement implements Parcelable {
    public static final String TAG = "BleAdvertisement";
    public byte[] mBytes;
    public List<Pdu> mPdus;

    public BleAdvertisement(byte[] bytes) {

        mBytes = bytes;
        // mBytes must be assigned first, since parsePdus reads it.
        mPdus = parsePdus();
    }

    public List<Pdu> getPdus() {
        return mPdus;
    }

    /**
     * 解析PDU
     */
    private List<Pdu> parsePdus() {
        List<Pdu> pdus = new ArrayList<>();
        int index = 0;
        Pdu pdu;
        do {
            pdu = Pdu.parse(mBytes, index);
            if (pdu != null) {
                // A PDU at index 0 declaring length 2 moves the index to 3; parsing stops at a
                // null result or the array end, after at least one call.
                index += pdu.getDeclaredLength() + 1;
                pdus.add(pdu);
            }
        } while (pdu != null && index < mBytes.length);
        return pdus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mPdus);
        dest.writeByteArray(mBytes);
    }

    public BleAdvertisement(Parcel in) {
        mPdus = new ArrayList<>();
        // Read in write order: list first, then bytes.
        in.readList(mPdus, Pdu.class.getClassLoader());
        mBytes = in.createByteArray();
    }

    public static final Creator<BleAdvertisement> CREATOR = new Creator<BleAdvertisement>() {
        @Override
        public BleAdvertisement createFromParcel(Parcel source) {
            return new BleAdvertisement(source);
        }

        @Override
        public BleAdvertisement[] newArray(int size) {
            return new BleAdvertisement[size];
        }
    };
}
