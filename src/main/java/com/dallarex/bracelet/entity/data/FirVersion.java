/*
 * Parcelable holder for version data: current and latest version strings, a version code and a
 * load URL, with setters and two constructors that fill different subsets of those fields.
 */
package com.dallarex.bracelet.entity.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FirVersion implements Parcelable {
    public String currentVersion;
    public String latestVersion;
    public int versionCode;
    public String loadUrl;

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is string, string, int, string; the Parcel constructor must read in this same
        // order or fields shift.
        dest.writeString(this.currentVersion);
        dest.writeString(this.latestVersion);
        dest.writeInt(this.versionCode);
        dest.writeString(this.loadUrl);
    }

    /**
     * Leaves versionCode at 0, which a caller cannot tell from a real code of 0.
     */
    public FirVersion(String currentVersion, String latestVersion, String loadUrl) {
        this.currentVersion = currentVersion;
        this.latestVersion = latestVersion;
        this.loadUrl = loadUrl;
    }

    /**
     * Leaves currentVersion null; the Parcel keeps that null through writeString and readString.
     */
    public FirVersion(String latestVersion, int versionCode, String loadUrl) {
        this.latestVersion = latestVersion;
        this.versionCode = versionCode;
        this.loadUrl = loadUrl;
    }

    /**
     * All strings stay null and versionCode 0 until the setters run.
     */
    public FirVersion() {

    }

    public FirVersion(Parcel in) {
        this.currentVersion = in.readString();
        this.latestVersion = in.readString();
        this.versionCode = in.readInt();
        this.loadUrl = in.readString();
    }

    /**
     * Lets Android rebuild instances and arrays from a Parcel via the Parcel constructor.
     */
    public static final Creator<FirVersion> CREATOR = new Creator<FirVersion>() {
        @Override
        public FirVersion createFromParcel(Parcel source) {
            return new FirVersion(source);
        }

        @Override
        public FirVersion[] newArray(int size) {
            return new FirVersion[size];
        }
    };
}
