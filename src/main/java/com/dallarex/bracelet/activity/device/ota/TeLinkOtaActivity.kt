/*
 * Runs a firmware update over BLE. It downloads the image, then moves the device through a reset
 * command, a start command, the data packets and an end packet, taking one step each time a
 * characteristic write completes. FirmwareSender holds the image and the packet index. Every send
 * arms a 2-second timeout (message 1) that the next write callback cancels. OtaHandler, on the
 * main looper, shows progress, success or failure, and the updating flag gates both the write
 * callbacks and leaving the screen.
 */
package com.dallarex.bracelet.activity.device.ota

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.model.FirmwareSender
import app.util.FirmwareDownloader
import app.util.setViewVisible
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseBLEActivity
import com.dallarex.bracelet.entity.data.FirVersion
import com.dallarex.bracelet.view.HorizontalProgressBarWithNumber
import com.dallarex.bracelet.view.ToolbarTitleView
import java.lang.ref.WeakReference
import java.util.UUID

class TeLinkOtaActivity : BaseBLEActivity() {
    /**
     * True from beginUpdate until the handler reports success or a timeout; while it is set, back
     * and the toolbar button refuse to leave.
     */
    private var updating = false
    private lateinit var deviceMac: String

    private lateinit var version: FirVersion

    private val firmwareSender: FirmwareSender = FirmwareSender()

    private val handler: OtaHandler by lazy {
        OtaHandler(this@TeLinkOtaActivity, Looper.getMainLooper())
    }

    // A new task for each tap: an AsyncTask runs only once, and a failed download may be retried.
    private val downloadTask: DownloadTask get() = DownloadTask(this@TeLinkOtaActivity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_te_link_ota)

        setupListeners()
        readExtras()
    }

    override fun onBackPressed() {
        if (updating) {
            showToast(getString(R.string.toast_do_not_exit))
        } else {
            finish()
        }
    }

    override fun onServiceReady() {
        findViewById<Button>(R.id.mBtnDownload).isEnabled = true
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val responseValue = characteristic.value
        val mac = gatt.device.address

        // Writes for another device, or any that arrive before beginUpdate or after the update has
        // ended, are ignored.
        if (deviceMac != mac || !updating) {
            return
        }

        // Any callback cancels the pending timeout; every send below arms a fresh one.
        handler.removeMessages(1)
        // The fixed commands are checked first. The step after reset is start, the step after
        // start is the first data packet, and a value equal to the end packet means the update
        // finished. Only other values reach the data branches, which send the end packet once the
        // last data packet is out.
        when {
            resetBytes.contentEquals(responseValue) -> {
                sendStartPacket()
            }
            startBytes.contentEquals(responseValue) -> {
                sendNextPacket()
            }
            endPacket.contentEquals(responseValue) -> {
                handler.sendEmptyMessage(3)
            }
            firmwareSender.isLastPacket -> {
                sendEndPacket()
            }
            else -> {
                sendNextPacket()
                // Progress is redrawn at most every 100 ms, since a new message 2 is queued only
                // when none is waiting.
                if (!handler.hasMessages(2)) {
                    handler.sendEmptyMessageDelayed(2, 100)
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun readExtras() {
        intent.getBundleExtra("bundle")?.let {
            // If either extra is missing, the method returns here and the current version label is
            // not set.
            deviceMac = it.getString("deviceMac") ?: return
            version = it.getParcelable("mVersion") ?: return
            findViewById<TextView>(R.id.mTvOldVersion).text = getString(R.string.str_current_version) + version.currentVersion
        }
    }

    private fun setupListeners() {
        findViewById<ToolbarTitleView>(R.id.mToolbarTitleView).setOnLeftClickListener(object : ToolbarTitleView.OnLeftClickListener {
            override fun onLeftClick() {
                if (updating) {
                    showToast(getString(R.string.toast_do_not_exit))
                } else {
                    finish()
                }
            }
        })

        // Stays disabled until onServiceReady, so a download cannot start before the BLE service
        // is ready.
        findViewById<Button>(R.id.mBtnDownload).isEnabled = false
        findViewById<Button>(R.id.mBtnDownload).setOnClickListener {
            // Disabled while downloading, so a second tap starts no second update.
            it.isEnabled = false
            downloadTask.execute(version.loadUrl)
        }
    }

    private fun beginUpdate(bytes: ByteArray) {
        // Set before the first write; otherwise onCharacteristicWrite would drop the callback for
        // the reset command.
        updating = true

        findViewById<LinearLayout>(R.id.mLinProgress).setViewVisible(true)
        findViewById<Button>(R.id.mBtnDownload).setViewVisible(false)

        // The sender is loaded before the reset is written, so packets are ready when the write
        // callbacks start arriving.
        firmwareSender.load(bytes)
        bleService?.writeCharacteristic(resetBytes, deviceMac, serviceUuid, characteristicUuidWrite)
        handler.sendEmptyMessageDelayed(1, 2000)
    }

    private fun sendStartPacket() {
        bleService?.writeCharacteristic(startBytes, deviceMac, serviceUuid, characteristicUuidWrite)
        handler.sendEmptyMessageDelayed(1, 2000)
    }

    private fun sendNextPacket() {
        bleService?.writeCharacteristic(firmwareSender.nextPacket(), deviceMac, serviceUuid, characteristicUuidWrite)
        handler.sendEmptyMessageDelayed(1, 2000)
    }

    private fun sendEndPacket() {
        bleService?.writeCharacteristic(endPacket, deviceMac, serviceUuid, characteristicUuidWrite)
        handler.sendEmptyMessageDelayed(1, 2000)
    }

    private val serviceUuid = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912")
    private val characteristicUuidWrite = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12")

    private val resetBytes = byteArrayOf(0x00.toByte(), 0xFF.toByte())
    private val startBytes = byteArrayOf(0x01.toByte(), 0xFF.toByte())
    /**
     * A getter, so the packet is rebuilt from the current index on every read, including the
     * comparison in onCharacteristicWrite. Bytes 2 and 3 hold the index, low byte first, and bytes
     * 4 and 5 hold its bitwise complement. For index 0x0123 they are 23 01 DC FE. A CRC computed
     * over the buffer is then written into it.
     */
    private val endPacket: ByteArray get() = run {
        val c = firmwareSender.currentIndex
        val data = ByteArray(8)
        data[0] = 0x02
        data[1] = 0xFF.toByte()
        data[2] = (c and 0xff).toByte()
        data[3] = (c shr 8 and 0xff).toByte()
        data[4] = (c.inv() and 0xff).toByte()
        data[5] = (c.inv() shr 8 and 0xff).toByte()

        val crc = firmwareSender.computeCrc(data)
        firmwareSender.writeCrc(data, crc)
        data
    }

    companion object

    /**
     * Runs on the main looper so it can update views; it holds the activity weakly and drops
     * messages once the activity is gone.
     */
    private class OtaHandler(
        activity: TeLinkOtaActivity,
        looper: Looper
    ) : Handler(looper) {
        private val activityRef: WeakReference<TeLinkOtaActivity> = WeakReference(activity)

        // 1: no answer from the device in time, 2: progress update, 3: update finished
        override fun handleMessage(msg: Message) {
            val activity = activityRef.get() ?: return
            when (msg.what) {
                1 -> {
                    activity.apply {
                        // A timeout ends the update: the flag is cleared so the user may leave,
                        // and the device is disconnected.
                        updating = false
                        findViewById<TextView>(R.id.mTvUpdateTip).text = getString(R.string.str_upgrade_failed)
                        bleService?.disconnect(deviceMac)
                    }

                }
                2 -> {
                    activity.apply {
                        findViewById<HorizontalProgressBarWithNumber>(R.id.mProgressBar).progress = firmwareSender.getProgress()
                    }
                }
                3 -> {
                    activity.apply {
                        updating = false
                        findViewById<TextView>(R.id.mTvUpdateTip).text = getString(R.string.str_upgrade_successful)
                    }

                }
            }

        }
    }

    private class DownloadTask(otaActivity: TeLinkOtaActivity) : AsyncTask<String, Void, ByteArray?>() {
        private val activityRef = WeakReference(otaActivity)

        /**
         * Any download exception becomes null, which onPostExecute treats as failure; an activity
         * that no longer exists also yields null.
         */
        override fun doInBackground(vararg params: String): ByteArray? {
            val activity = activityRef.get()
            return activity?.run {
                try {
                    FirmwareDownloader.downloadBytes(params[0])
                } catch (e: Exception) {
                    null
                }
            }
        }

        override fun onPostExecute(result: ByteArray?) {
            activityRef.get()?.let {
                if (result == null) {
                    it.findViewById<TextView>(R.id.mTvVersionState).setText(R.string.toast_down_fail)
                    // Re-enabled so the user can retry, which runs a new task from downloadTask.
                    it.findViewById<Button>(R.id.mBtnDownload).isEnabled = true
                    it.showToast(it.getString(R.string.toast_down_fail))
                } else {
                    it.beginUpdate(result)
                }
            }
        }
    }
}
