/*
 * Stand-in for Tencent MMKV (com.tencent:mmkv): the served AAR carries only Android native libraries,
 * which cannot load on the JVM host. It keeps the values for real, in the app's SharedPreferences,
 * and has only the members MyApplication and SPUtils call.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {

    private static Context appContext;

    /**
     * Looked up on each use, so the store always belongs to the context last initialised.
     */
    private SharedPreferences preferences() {
        return appContext.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE);
    }

    public static String initialize(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static MMKV defaultMMKV() {
        if (appContext == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return new MMKV();
    }

    public MMKV putString(String key, String value) {
        preferences().edit().putString(key, value).commit();
        return this;
    }

    public MMKV putInt(String key, int value) {
        preferences().edit().putInt(key, value).commit();
        return this;
    }

    public MMKV putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).commit();
        return this;
    }

    public MMKV putFloat(String key, float value) {
        preferences().edit().putFloat(key, value).commit();
        return this;
    }

    public MMKV putLong(String key, long value) {
        preferences().edit().putLong(key, value).commit();
        return this;
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return preferences().getFloat(key, defValue);
    }
}
