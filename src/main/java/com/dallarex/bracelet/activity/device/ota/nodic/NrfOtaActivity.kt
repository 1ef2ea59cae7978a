/*
 * Drives a firmware update for a saved bracelet over Nordic DFU. The download button starts a
 * fetch, and numbered messages posted to OtaHandler then move the screen along: sending the OTA
 * command and scanning, starting the DFU service, and showing progress, failure or success. The
 * DFU progress listener turns library callbacks into messages 4, 5 and 6 and writes the percentage
 * straight into the progress bar. isUpdating is set at 4 and cleared at 1, 5 and 6, and it decides
 * whether leaving asks for confirmation. readIntentData must run before any message is posted,
 * since it creates the handler.
 */
package com.dallarex.bracelet.activity.device.ota.nodic

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.util.BraceletScanParser
import app.util.DeviceUtils
import app.util.BleCommands
import app.bridge.function.FunctionRegistry
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseBLEActivity
import com.dallarex.bracelet.activity.device.ota.HandleAssetsAsyncTask
import com.dallarex.bracelet.activity.other.MainActivity
import com.dallarex.bracelet.entity.data.FirVersion
import com.dallarex.bracelet.entity.db.SaveDevice
import com.dallarex.bracelet.view.HorizontalProgressBarWithNumber
import com.dallarex.bracelet.view.ToolbarTitleView
import com.dallarex.bracelet.view.dialog.AlertDialogFragment
import java.io.File
import java.lang.ref.WeakReference
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

class NrfOtaActivity : BaseBLEActivity() {
    /**
     * True only from DFU start (message 4) until a download failure, a DFU failure or success
     * (messages 1, 5, 6). exitActivity reads it to choose between the confirmation dialog and
     * returning home.
     */
    private var isUpdating = false
    private lateinit var saveDevice: SaveDevice
    private lateinit var version: FirVersion

    /**
     * Created in readIntentData only after all three extras are read. The DFU listener and
     * startDfu post to it, so it must exist before any DFU callback can arrive.
     */
    lateinit var handler: OtaHandler

    private var assetsTask: HandleAssetsAsyncTask? = null

    /**
     * Resolves to a file named ota.zip directly under the app's internal files directory; startDfu
     * hands this path to the DFU initiator as the firmware archive.
     */
    private val firmwarePath: String by lazy { filesDir.absolutePath + File.separator + "ota.zip" }

    private val exitDialog by lazy {
        AlertDialogFragment.newInstance(
            true,
            getString(R.string.dialog_exit_fail),
            getString(R.string.exit),
            getString(R.string.cancle)
        )
    }

    private val successDialog by lazy {
        AlertDialogFragment.newInstance(false, getString(R.string.ota_success), getString(R.string.exit), null)
    }

    private val scanManager by lazy { BraceletScanParser() }

    /**
     * Only process start, error and completion are forwarded to the handler, as 4, 5 and 6; the
     * other callbacks are only logged.
     */
    private val dfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {
            Log.i("kaimo", "onDeviceConnecting")
        }

        override fun onDeviceDisconnecting(deviceAddress: String) {
            Log.i("kaimo", "onDeviceDisconnecting")
        }

        override fun onDfuAborted(deviceAddress: String) {
            Log.i("kaimo", "onDfuAborted")
        }

        override fun onDfuCompleted(deviceAddress: String) {
            handler.sendEmptyMessage(6)
            Log.i("kaimo", "onDfuCompleted")
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            handler.sendEmptyMessage(4)
            Log.i("kaimo", "onDfuProcessStarting")
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            Log.i("kaimo", "onEnablingDfuMode")
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            handler.sendEmptyMessage(5)
            Log.i("kaimo", "onError: $error    errorType: $errorType    $message")
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            Log.i("kaimo", "onFirmwareValidating")
        }

        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            // The bar is looked up again on every callback, and percent is copied as is, so a
            // callback with 42 shows 42.
            val mProgressBar = findViewById<HorizontalProgressBarWithNumber>(R.id.mProgressBar)
            mProgressBar.progress = percent
        }
    }

    companion object Launcher {
        /**
         * Packs the device and version into a nested bundle under "bundle". readIntentData reads
         * the same keys, so the key names in both places must stay in step.
         */
        fun start(activity: Activity, saveDevice: SaveDevice, version: FirVersion) {
            val intent = Intent(activity, NrfOtaActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("saveDevice", saveDevice)
            bundle.putParcelable("mVersion", version)
            intent.putExtra("bundle", bundle)
            activity.startActivity(intent)
        }
    }


    fun downloadFirmware() {
        // The task is kept in assetsTask so onDestroy can cancel it; the version's loadUrl is its
        // only argument.
        assetsTask = HandleAssetsAsyncTask(this)
        assetsTask?.execute(version.loadUrl)
    }


    fun exitActivity() {
        // While DFU is running, leaving asks for confirmation first. Otherwise it returns to
        // MainActivity, where CLEAR_TOP with SINGLE_TOP drops the activities above an existing
        // MainActivity and reuses it rather than creating a new one.
        if (isUpdating) {
            exitDialog.setFunctions(
                FunctionRegistry().addParamFunction(object : FunctionRegistry.ParamFunction<Any?>("DIALOG_CLICK_RESULT") {
                    override fun invoke(p: Any?) {
                        // The cast expects the dialog to pass a Boolean. On false nothing happens,
                        // so the activity stays open.
                        onResult(p as Boolean)
                    }

                    fun onResult(result: Boolean) {
                        if (result) {
                            finish()
                        }
                    }
                }))
            exitDialog.show(supportFragmentManager, "exitDialog")
        } else {
            val intent = Intent(mContext, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            finish()

        }
    }


    override fun onBackPressed() {
        exitActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota)
        bindListeners()
        readIntentData()
    }

    override fun onDestroy() {
        // Cancels the download, detaches the scan listener and unregisters the DFU listener so
        // that no callback reaches a destroyed activity.
        assetsTask?.cancel(true)
        scanManager.removeListener(null)
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener)
        super.onDestroy()
    }


    @SuppressLint("SetTextI18n")
    private fun readIntentData() {
        // Each missing extra returns early, leaving saveDevice, version or handler unset and the
        // DFU listener unregistered.
        val bundle = intent.getBundleExtra("bundle") ?: return
        saveDevice = bundle.getParcelable("saveDevice") ?: return
        version = bundle.getParcelable("mVersion") ?: return

        findViewById<TextView>(R.id.mTvOldVersion).text = getString(R.string.current_ver) + version.currentVersion + getString(
            R.string.ota
        )
        handler = OtaHandler(this)
        // Registered only after handler exists, because the listener's callbacks post to it;
        // onDestroy unregisters it.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener)

    }


    private fun bindListeners() {
        findViewById<ToolbarTitleView>(R.id.mToolbarTitleView).setOnLeftClickListener(object : ToolbarTitleView.OnLeftClickListener {
            override fun onLeftClick() {
                exitActivity()
            }
        })
        findViewById<View>(R.id.mBtnDownload).setOnClickListener { downloadFirmware() }
    }


    /**
     * Holds the activity weakly so pending messages do not keep it alive, and a message that
     * arrives after it is collected is dropped. Handler() binds to the looper of the creating
     * thread, here the main thread via onCreate, so every branch may touch views.
     */
    class OtaHandler(activity: NrfOtaActivity) : Handler() {
        private val activityRef: WeakReference<NrfOtaActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get() ?: return
            when (msg.what) {
                1 -> {
                    //下载失败
                    activity.isUpdating = false
                    activity.showToast(activity.getString(R.string.toast_down_fail))

                }
                2 -> {

                    //发送升级指令并开始扫描
                    activity.findViewById<LinearLayout>(R.id.mLinVersion).visibility = View.GONE
                    activity.findViewById<LinearLayout>(R.id.mLinProgress).visibility = View.VISIBLE
                    activity.findViewById<Button>(R.id.mBtnDownload).isEnabled = false
                    activity.findViewById<Button>(R.id.mBtnDownload).setText(R.string.updating)
                    // The OTA command goes to the saved MAC before scanning starts; message 3
                    // later removes the scan listener before DFU begins.
                    activity.writeData(BleCommands.otaCommand(), activity.saveDevice.deviceMac)
                    activity.scanManager.startScan(null)

                }
                3 -> {

                    //进入升级模式
                    activity.scanManager.removeListener(null)
                    activity.startDfu()
                }
                4 -> {
                    //upgrading
                    activity.isUpdating = true
                    activity.findViewById<TextView>(R.id.mTvUpdateTip).setText(R.string.update_fir_message)
                }
                5 -> {
                    //failure
                    activity.isUpdating = false
                    activity.findViewById<TextView>(R.id.mTvUpdateTip).setText(R.string.try_again_update)
                    // The download button, disabled at 2, offers the retry the tip asks for.
                    activity.findViewById<Button>(R.id.mBtnDownload).isEnabled = true
                    activity.findViewById<Button>(R.id.mBtnDownload).setText(R.string.ota_download)
                }
                6 -> {
                    //success
                    activity.isUpdating = false
                    // Unlike the failure branch, success leaves the button disabled, so the update
                    // cannot be started again from this screen.
                    activity.findViewById<Button>(R.id.mBtnDownload).isEnabled = false
                    activity.findViewById<TextView>(R.id.mTvUpdateTip).setText(R.string.ota_success)
                    activity.findViewById<Button>(R.id.mBtnDownload).setText(R.string.updata_finish)
                    activity.showSuccessDialog()
                }
                else -> {
                }
            }
        }
    }


    /**
     * Whatever the dialog result, exitActivity is called. Message 6 has already cleared
     * isUpdating, so that call returns to MainActivity.
     */
    fun showSuccessDialog() {
        successDialog.show(supportFragmentManager, "mSuccessDialog")
        successDialog.setFunctions(
            FunctionRegistry().addParamFunction(object : FunctionRegistry.ParamFunction<Any?>("DIALOG_CLICK_RESULT") {
                override fun invoke(p: Any?) {
                    onResult(p as Boolean)
                }

                fun onResult(result: Boolean) {
                    exitActivity()
                }
            }))
    }

    override fun onServiceReady() {

    }

    fun startDfu() {
        // The stored MAC is converted first. An invalid result is reported as message 5, the same
        // failure path as a DFU error.
        val address = DeviceUtils.convertMac(saveDevice.deviceMac)
        if (DeviceUtils.isMacValid(address)) {
            // Bond not kept, DFU not forced, packet receipt notifications off, not run in the
            // foreground, notification disabled, and the buttonless service in Secure DFU enabled;
            // "DfuTarg" is set as the device name.
            val starter = DfuServiceInitiator(address)
                    .setDeviceName("DfuTarg")
                    .setKeepBond(false)
                    .setForceDfu(false)
                    .setPacketsReceiptNotificationsEnabled(false)
                    .setForeground(false)
                    .setDisableNotification(true)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)

            // With no URI given, the archive is taken from firmwarePath. DfuService is started
            // with these settings and reports back through dfuProgressListener.
            starter.setZip(null, firmwarePath)
            starter.start(this, DfuService::class.java)
        } else {
            handler.sendEmptyMessage(5)

        }
    }
}
