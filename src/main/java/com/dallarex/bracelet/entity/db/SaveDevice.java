/*
 * Parcelable record of a saved device: MAC, name, password string and the company, major and minor
 * IDs. The Parcel writer and Parcel constructor both use the order three strings then three ints;
 * changing one without the other shifts every field.
 */
package com.dallarex.bracelet.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

public class SaveDevice implements Parcelable {
    public String deviceMac;
    public String deviceName;
    public String password;

    /**
     * Same three IDs that BraceletDevice compares in equals, though SaveDevice defines no equals
     * of its own.
     */
    public int companyID;
    public int majorID;
    public int minorID;

    public int getCompanyID() {
        return companyID;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getMajorID() {
        return majorID;
    }

    public int getMinorID() {
        return minorID;
    }

    public String getPassword() {
        return password;
    }

    public void setCompanyID(int companyID) {
        this.companyID = companyID;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMajorID(int majorID) {
        this.majorID = majorID;
    }

    public void setMinorID(int minorID) {
        this.minorID = minorID;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Leaves the strings null and IDs zero for setter-based filling.
     */
    public SaveDevice() {
    }

    /**
     * Parameters follow the same order as the Parcel layout.
     */
    public SaveDevice(String deviceMac, String deviceName, String password, int companyID, int majorID, int minorID) {
        this.deviceMac = deviceMac;
        this.deviceName = deviceName;
        this.password = password;

        this.companyID = companyID;
        this.majorID = majorID;
        this.minorID = minorID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so an unset password or name round-trips as null.
        dest.writeString(this.deviceMac);
        dest.writeString(this.deviceName);
        dest.writeString(this.password);
        // Ints follow the strings; a reader must consume all three strings before the IDs.
        dest.writeInt(this.companyID);
        dest.writeInt(this.majorID);
        dest.writeInt(this.minorID);
    }

    public SaveDevice(Parcel in) {
        // Mirrors writeToParcel field by field.
        this.deviceMac = in.readString();
        this.deviceName = in.readString();
        this.password = in.readString();
        this.companyID = in.readInt();
        this.majorID = in.readInt();
        this.minorID = in.readInt();
    }

    /**
     * Rebuilds instances through the Parcel constructor and sizes arrays for Android.
     */
    public static final Creator<SaveDevice> CREATOR = new Creator<SaveDevice>() {
        @Override
        public SaveDevice createFromParcel(Parcel source) {
            return new SaveDevice(source);
        }

        @Override
        public SaveDevice[] newArray(int size) {
            return new SaveDevice[size];
        }
    };
}
