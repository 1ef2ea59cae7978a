/*
 * Fetches firmware version info in the background, then on the main thread stores it on the device
 * settings screen. When the shown version differs from the latest one, it makes the version row
 * clickable and adds a badge to it.
 */
package app.firmware.task

import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.util.FirmwareDownloader
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.device.DeviceSettingActivity
import com.dallarex.bracelet.entity.data.FirVersion
import com.dallarex.bracelet.view.ItemSettingView
import java.lang.ref.WeakReference

class FirmwareVersionTask(activity: DeviceSettingActivity) : AsyncTask<String, Void, FirVersion>() {

    /**
     * Held weakly so a pending task does not keep a closed screen alive; if the screen is gone,
     * onPostExecute does nothing.
     */
    private val activityRef: WeakReference<DeviceSettingActivity> = WeakReference(activity)

    override fun doInBackground(vararg params: String): FirVersion? {
        return try {
            // params[0] is the version URL; any failure, including a non-numeric versionCode,
            // yields null, which onPostExecute drops.
            FirmwareDownloader.fetchVersionInfo(params[0])
        } catch (e: Exception) {
            null
        }
    }

    override fun onPostExecute(result: FirVersion?) {
        if (result == null) {
            return
        }

        val activity = activityRef.get() ?: return
        val settingVersion = activity.findViewById<ItemSettingView>(R.id.mItemVersion)
        val currentVersion = settingVersion.content
        // The displayed version is stored into the result, and the result is stored on the
        // activity even when that version is empty.
        result.currentVersion = currentVersion
        activity.firVersion = result

        if (TextUtils.isEmpty(currentVersion)) {
            return
        }
        // Exact string match: "1.2" against "1.2" stops here, while "1.2" against "1.3" goes on to
        // flag an update.
        if (TextUtils.equals(currentVersion, result.latestVersion)) {
            return
        }
        activity.findViewById<ItemSettingView>(R.id.mItemVersion).setOnClickListener(activity)
        val drawable: Drawable? = ContextCompat.getDrawable(activity, R.drawable.ic_new_version)
        if (drawable != null) {
            activity.findViewById<ItemSettingView>(R.id.mItemVersion).setLabelDrawableEnd(drawable)
        }

    }

}
