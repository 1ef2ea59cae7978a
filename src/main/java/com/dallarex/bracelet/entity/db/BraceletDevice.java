/*
 * Device record holding a name, MAC, three numeric IDs with matching names, temperature, power and
 * a record time, with Parcel and clone support. Identity comes only from companyID, majorID and
 * minorID: equals and hashCode both ignore name, MAC, readings and time, so two records with the
 * same three IDs but different times compare equal and keep only one entry in a HashSet. The
 * Parcel writer and Parcel constructor must list fields in the same order.
 */
package com.dallarex.bracelet.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.Objects;

public class BraceletDevice implements Parcelable, Cloneable {
    /**
     * id is a string here, unlike Person's Long id, and takes no part in equality.
     */
    public String id;
    public String deviceName;
    public String deviceMac;

    public int companyID;
    public int majorID;
    public int minorID;

    public String companyName;
    public String majorName;
    public String minorName;

    public float temperature;
    public byte power;

    public Date recordTime;/*记录的时间*/


    @Override
    public boolean equals(Object obj) {
        // Null, self, then type check; a subclass instance passes the instanceof test too.
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        }

        if (obj instanceof BraceletDevice) {
            BraceletDevice device = (BraceletDevice) obj;

            // Example: IDs 1/2/3 on both sides give true even if deviceMac differs.
            return device.companyID == this.companyID
                    && device.majorID == this.majorID
                    && device.minorID == this.minorID;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The same three IDs as equals, so equal devices hash alike.
        return Objects.hash(companyID, majorID, minorID);
    }

    public int getCompanyID() {
        return companyID;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getId() {
        return id;
    }

    public int getMajorID() {
        return majorID;
    }

    public String getMajorName() {
        return majorName;
    }

    public int getMinorID() {
        return minorID;
    }

    public String getMinorName() {
        return minorName;
    }

    public byte getPower() {
        return power;
    }

    public Date getRecordTime() {
        return recordTime;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setCompanyID(int companyID) {
        this.companyID = companyID;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMajorID(int majorID) {
        this.majorID = majorID;
    }

    public void setMajorName(String majorName) {
        this.majorName = majorName;
    }

    public void setMinorID(int minorID) {
        this.minorID = minorID;
    }

    public void setMinorName(String minorName) {
        this.minorName = minorName;
    }

    public void setPower(byte power) {
        this.power = power;
    }

    public void setRecordTime(Date recordTime) {
        this.recordTime = recordTime;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    /**
     * Leaves strings and recordTime null and numbers zero, for callers that fill fields via
     * setters.
     */
    public BraceletDevice() {
    }

    /**
     * Takes all twelve fields in declaration order.
     */
    public BraceletDevice(String id, String deviceName, String deviceMac, int companyID, int majorID, int minorID, String companyName, String majorName, String minorName, float temperature, byte power, Date recordTime) {
        this.id = id;
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        this.companyID = companyID;
        this.majorID = majorID;
        this.minorID = minorID;
        this.companyName = companyName;
        this.majorName = majorName;
        this.minorName = minorName;
        this.temperature = temperature;
        this.power = power;
        this.recordTime = recordTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceMac);

        dest.writeInt(this.companyID);
        dest.writeInt(this.majorID);
        dest.writeInt(this.minorID);

        dest.writeString(this.companyName);
        dest.writeString(this.majorName);
        dest.writeString(this.minorName);

        dest.writeFloat(this.temperature);

        // power travels as one byte, matching its type.
        dest.writeByte(this.power);
        // A null date is written as -1 and mapped back to null when read; any other date travels
        // as epoch milliseconds.
        dest.writeLong(this.recordTime != null ? this.recordTime.getTime() : -1);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: three strings, three ints, three
     * strings, float, byte, long.
     */
    public BraceletDevice(Parcel in) {
        this.id = in.readString();
        this.deviceName = in.readString();
        this.deviceMac = in.readString();

        this.companyID = in.readInt();
        this.majorID = in.readInt();
        this.minorID = in.readInt();

        this.companyName = in.readString();
        this.majorName = in.readString();
        this.minorName = in.readString();

        this.temperature = in.readFloat();

        this.power = in.readByte();
        long tmpRecordTime = in.readLong();
        this.recordTime = tmpRecordTime == -1 ? null : new Date(tmpRecordTime);
    }

    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<BraceletDevice> CREATOR = new Creator<BraceletDevice>() {
        @Override
        public BraceletDevice createFromParcel(Parcel source) {
            return new BraceletDevice(source);
        }

        @Override
        public BraceletDevice[] newArray(int size) {
            return new BraceletDevice[size];
        }
    };

    @NonNull
    @Override
    public BraceletDevice clone() {
        try {
            // Object.clone gives a shallow copy: strings and the recordTime Date are shared with
            // the original, so changing the Date through one changes both.
            return (BraceletDevice) super.clone();
        } catch (CloneNotSupportedException e) {
            // Because the class implements Cloneable this catch is not reached in practice; the
            // method still needs a return after it.
            e.printStackTrace();
        }

        // Reached only if clone fails; returns an empty device rather than null, matching the
        // @NonNull promise.
        return new BraceletDevice();
    }
}
