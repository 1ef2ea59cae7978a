/*
 * Wraps the lazily created default MMKV instance as a typed key-value store. put picks a writer
 * from the runtime type of its value, and each getter returns the stored value or the given
 * default.
 */
package com.dallarex.bracelet.utils

import com.tencent.mmkv.MMKV

object SPUtils {

    val mmkv: MMKV by lazy { MMKV.defaultMMKV() }

    @JvmStatic
    fun put(key: String?, o: Any) {
        // A value of any other type, such as a Double, matches no branch and is silently not
        // stored.
        when (o) {
            is String -> mmkv.putString(key, o)
            is Int -> mmkv.putInt(key, o)
            is Boolean -> mmkv.putBoolean(key, o)
            is Float -> mmkv.putFloat(key, o)
            is Long -> mmkv.putLong(key, o)
        }
    }

     @JvmStatic
     fun getBoolean(key: String?, defValue: Boolean): Boolean {
         return  mmkv.getBoolean(key,defValue)
     }
    @JvmStatic
    fun getFloat(key: String?, defValue: Float): Float {
        return  mmkv.getFloat(key,defValue)
    }
    @JvmStatic
    fun getInt(key: String?, defValue: Int): Int {
        return mmkv.getInt(key,defValue)
    }
    @JvmStatic
    fun getString(key: String?, defValue: String): String {
        return mmkv.getString(key, defValue) ?: defValue
    }
}
