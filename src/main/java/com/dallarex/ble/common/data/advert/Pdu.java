/*
 * Splits raw advertisement bytes one structure at a time: parse reads the structure whose length
 * byte is at a given index, and the next structure starts at index + declaredLength + 1. It is
 * Parcelable so that parsed structures can be put into a Parcel or Bundle, written and read back
 * in the same field order.
 */
package com.dallarex.ble.common.data.advert;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One advertisement structure: a length byte, a type byte and length - 1 data bytes.
 */
public class Pdu implements Parcelable {
    public int type;
    public int declaredLength;
    public int startIndex;
    public byte[] data;

    public Pdu(int type, int declaredLength, int startIndex, byte[] data) {
        this.type = type;
        this.declaredLength = declaredLength;
        this.startIndex = startIndex;
        this.data = data;
    }

    /**
     * Reads the structure whose length byte is at index. Null at the end of the bytes, at a zero
     * length (the padding after the last structure) or when the declared length runs past the end.
     */
    public static Pdu parse(byte[] bytes, int index) {
        if (bytes == null || index >= bytes.length) {
            return null;
        }
        // Masking reads the length as 0-255 rather than as a negative byte.
        int length = bytes[index] & 0xFF;
        // The last data byte sits at index + length, so that index must lie inside the array. For
        // bytes [02 01 06] at index 0 the length is 2, the last index 2 is below 3, and the result
        // is a Pdu of type 1 with data [06].
        if (length == 0 || index + length >= bytes.length) {
            return null;
        }
        byte[] data = new byte[length - 1];
        // Data skips the length and type bytes; declaredLength counts the type byte, hence length
        // - 1.
        System.arraycopy(bytes, index + 2, data, 0, length - 1);
        return new Pdu(bytes[index + 1], length, index, data);
    }

    /**
     * The type byte as a signed byte, so 0xFF (manufacturer data) is -1.
     */
    public int getType() {
        return type;
    }

    public int getDeclaredLength() {
        return declaredLength;
    }

    /**
     * Index of the length byte in the whole advertisement.
     */
    public int getStartIndex() {
        return startIndex;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor, which reads the fields back in
        // the same sequence.
        dest.writeInt(type);
        dest.writeInt(declaredLength);
        dest.writeInt(startIndex);
        dest.writeByteArray(data);
    }

    public Pdu(Parcel in) {
        type = in.readInt();
        declaredLength = in.readInt();
        startIndex = in.readInt();
        data = in.createByteArray();
    }

    public static final Creator<Pdu> CREATOR = new Creator<Pdu>() {
        @Override
        public Pdu createFromParcel(Parcel source) {
            return new Pdu(source);
        }

        @Override
        public Pdu[] newArray(int size) {
            return new Pdu[size];
        }
    };
}
