/*
 * Parcelable record of a person tied to company, major and minor IDs with their names, plus an
 * optional numeric id. The id is a boxed Long so it can be null, for example when built with the
 * six-argument constructor, and the Parcel code writes it with writeValue so that null survives
 * the round trip. No equals or hashCode is defined, so two Person objects compare by reference.
 */
package com.dallarex.bracelet.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

public class Person implements Parcelable {
    /**
     * Stays null unless set through setId or the seven-argument constructor.
     */
    public Long id;

    public int companyID;
    public int majorID;
    public int minorID;

    public String companyName;
    public String majorName;
    public String minorName;

    public int getCompanyID() {
        return companyID;
    }

    public String getCompanyName() {
        return companyName;
    }

    public Long getId() {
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

    public void setCompanyID(int companyID) {
        this.companyID = companyID;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setId(Long id) {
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

    /**
     * All fields null or zero until setters run.
     */
    public Person() {
    }

    /**
     * Sets every field, id included, in the same order as the Parcel writer.
     */
    public Person(Long id, int companyID, int majorID, int minorID, String companyName, String majorName, String minorName) {
        this.id = id;
        this.companyID = companyID;
        this.majorID = majorID;
        this.minorID = minorID;

        this.companyName = companyName;
        this.majorName = majorName;
        this.minorName = minorName;
    }

    /**
     * Leaves id null, unlike the seven-argument form.
     */
    public Person(int companyID, int majorID, int minorID, String companyName, String majorName, String minorName) {
        this.companyID = companyID;
        this.majorID = majorID;
        this.minorID = minorID;
        this.companyName = companyName;
        this.majorName = majorName;
        this.minorName = minorName;
    }

    @Override
    public String toString() {
        // Prints with the label PersonBean, not Person; id prints as null when unset.
        return "PersonBean{" +
                "id=" + id +
                ", companyID=" + companyID +
                ", majorID=" + majorID +
                ", minorID=" + minorID +
                ", companyName='" + companyName + '\'' +
                ", majorName='" + majorName + '\'' +
                ", minorName='" + minorName + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id, three ints then three strings, and the Parcel constructor must read them in the
        // same order.
        dest.writeValue(this.id);
        dest.writeInt(this.companyID);
        dest.writeInt(this.majorID);
        dest.writeInt(this.minorID);

        dest.writeString(this.companyName);
        dest.writeString(this.majorName);
        dest.writeString(this.minorName);
    }

    public Person(Parcel in) {
        // readValue returns the boxed value or null; the cast expects exactly what writeValue
        // stored from a Long, so id must stay a Long for this to work.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.companyID = in.readInt();
        this.majorID = in.readInt();
        this.minorID = in.readInt();

        // Strings come after the three ints, so a null name reads back as null.
        this.companyName = in.readString();
        this.majorName = in.readString();
        this.minorName = in.readString();
    }

    /**
     * Android uses this to rebuild Person objects and arrays from a Parcel.
     */
    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };
}
