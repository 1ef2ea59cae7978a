/*
 * Small stateless checks used by the screens: locale, package version, the update-mode address of
 * a bracelet, Bluetooth address format, location services, database readiness and the format of a
 * typed temperature.
 */
package app.util

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import app.repository.base.DatabaseManager
import java.util.Locale

/**
 * Device and environment checks shared by the screens.
 */
object DeviceUtils {

    /**
     * True when the device language is Chinese.
     */
    fun isZh(context: Context?): Boolean {
        // A null context, or a null at any step of the chain, falls back to the JVM default
        // locale. Only the language code is compared, so both zh-CN and zh-TW count.
        val locale: Locale = context?.resources?.configuration?.locale ?: Locale.getDefault()
        return locale.language == "zh"
    }

    /**
     * The user statement exists only for Chinese, like the agreement entry of the About tab.
     */
    fun shouldShowStatement(context: Context): Boolean = isZh(context)

    /**
     * versionName of this package, or "" when it cannot be read.
     */
    fun getVersionName(context: Context?): String {
        if (context == null) return ""
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /**
     * The Nordic bootloader advertises under the application address plus one in its last byte
     * (FF wraps to 00).
     */
    fun convertMac(mac: String): String {
        // A last group that is not hex leaves the address unchanged. For AA:BB:CC:DD:EE:1A the
        // last byte becomes 1B, and for a last byte of FF the mask turns 0x100 into 00; %02X keeps
        // two upper-case digits.
        val last = mac.substringAfterLast(':').toIntOrNull(16) ?: return mac
        return mac.substringBeforeLast(':') + ":" + String.format("%02X", (last + 1) and 0xFF)
    }

    fun isMacValid(address: String): Boolean = BluetoothAdapter.checkBluetoothAddress(address)

    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    /**
     * Records can be stored once both databases are open.
     */
    fun isRecordingEnabled(): Boolean {
        val manager = DatabaseManager.getInstance()
        // Both sessions must be non-null; either one alone returns false.
        return manager.deviceSession != null && manager.personSession != null
    }

    /**
     * A plain decimal number such as 37 or 37.3.
     */
    fun isValidTemperature(content: String): Boolean = content.matches(Regex("\\d+(\\.\\d+)?"))
}
