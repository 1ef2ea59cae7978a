/*
 * Lets the user add a bracelet by scanning for nearby devices, connecting to a chosen one and
 * checking its six-digit password. Each onStart checks Bluetooth, location services and
 * permissions, and scanning starts only when they pass. A 5-second ScanCountDownTimer drives the
 * progress bar and ends the scan. A tap stops the scan and connects through bleService. The GATT
 * callbacks then show the password dialog, write the verify command and, on a true reply, save a
 * SaveDevice and return it under the "saveDevice" extra.
 */
package com.dallarex.bracelet.activity.device

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.text.TextUtils
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ble.scan.ScanListener
import app.repository.SaveDeviceRepository
import app.util.BleCommands
import app.util.BraceletParser
import app.util.BraceletScanParser
import app.util.DeviceUtils
import app.bridge.function.FunctionRegistry
import app.util.setViewVisible

import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseBLEActivity
import com.dallarex.bracelet.adapter.DeviceAdapter
import com.dallarex.bracelet.entity.db.BraceletDevice
import com.dallarex.bracelet.entity.db.SaveDevice
import com.dallarex.bracelet.view.ToolbarTitleView
import com.dallarex.bracelet.view.dialog.AlertDialogFragment
import com.dallarex.bracelet.view.dialog.InputPassDialog
import com.dallarex.bracelet.view.dialog.LoadingDialog

import java.lang.ref.WeakReference

class AddDeviceActivity : BaseBLEActivity() {
    /**
     * Bracelet passed in under "saveDevice", or null. Scan results whose address equals its MAC
     * are left out of the list. When it is null, no result is excluded.
     */
    private var savedDevice: SaveDevice? = null
    /**
     * Set on list tap. The GATT callbacks act only when the callback's device address equals this
     * device's MAC, so events from other connections are ignored.
     */
    private var selectedDevice: BraceletDevice? = null
    /**
     * Assigned just before the verify-password command is written, so it holds the password that
     * the next true reply confirms.
     */
    private lateinit var devicePass: String
    private val openBleDialog by lazy {
        val message = getString(R.string.toast_open_ble)
        val positive = getString(R.string.text_make_sure)
        AlertDialogFragment.newInstance(false, message, positive, null)
    }
    private val locationDialog by lazy {
        val message = getString(R.string.location_permission)
        val positive = getString(R.string.text_make_sure)
        AlertDialogFragment.newInstance(false, message, positive, null)
    }
    private val connectDialog by lazy { LoadingDialog.newInstance(getString(R.string.dialog_connecting)) }
    private val permissionDialog by lazy {
        val message = getString(R.string.dialog_location_permission)
        val positive = getString(R.string.text_setting)
        val negative = getString(R.string.text_cancel)
        AlertDialogFragment.newInstance(false, message, positive, negative)
    }
    private val passDialog by lazy { InputPassDialog.newInstance() }
    /**
     * Runs for 5000 ms and ticks every 10 ms; onTick maps the remaining time onto a 0–100 progress
     * value.
     */
    private val countDownTimer by lazy { ScanCountDownTimer(this, 5000, 10) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.mProgressBar) }
    private val deviceAdapter by lazy {
        DeviceAdapter(
            R.layout.item_device,
            true,
            false
        )
    }
    private val scanManager by lazy { BraceletScanParser() }

    // ────────────────────────────────────────────
    //  生命周期
    // ────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        savedDevice = intent.getParcelableExtra("saveDevice")
        initViews()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // A cancelled request has no results, which counts as not granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // Code 1 matches the requestPermissions call in checkEnvironment; a denial offers the
        // app-settings dialog instead of scanning.
        when (requestCode) {
            1 -> if (!granted) showPermissionDialog() else startScanning()
        }
    }

    /**
     * Re-checking on every start means that returning from the Bluetooth, location or settings
     * screens re-runs the checks and restarts scanning once they pass.
     */
    override fun onStart() {
        super.onStart()
        checkEnvironment()
    }

    /**
     * Cancelling the timer here keeps its onFinish from touching views while the activity is
     * hidden.
     */
    override fun onStop() {
        super.onStop()
        stopScanning()
        countDownTimer.cancel()
    }

    // ────────────────────────────────────────────
    //  环境检查
    // ────────────────────────────────────────────

    private fun checkEnvironment() {
        // Checks run in order, and the first failing one shows its dialog and returns without
        // scanning. Below Android 6 only Bluetooth is checked.
        when {
            !scanManager.isBluetoothEnabled() -> {
                // The click result is ignored; any click opens the system request to enable
                // Bluetooth.
                openBleDialog.setFunctions(FunctionRegistry().addParamFunction(object :
                    FunctionRegistry.ParamFunction<Boolean>("DIALOG_CLICK_RESULT") {
                    override fun invoke(param: Boolean) {
                        val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        startActivity(enableIntent)
                    }
                }))
                openBleDialog.show(supportFragmentManager, "openBleDialog")
            }

            // From Android 6, BLE scan results need location permission, so location services and
            // permission are checked here.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                when {
                    !DeviceUtils.isLocationEnabled(this) -> {
                        locationDialog.setFunctions(FunctionRegistry().addParamFunction(object :
                            FunctionRegistry.ParamFunction<Boolean>("DIALOG_CLICK_RESULT") {
                            override fun invoke(param: Boolean) {
                                val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                startActivity(locationIntent)
                            }
                        }))
                        locationDialog.show(supportFragmentManager, "locationDialog")
                    }

                    else -> {
                        val permissions = arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                        when {
                            !hasPermissions(permissions) ->
                                ActivityCompat.requestPermissions(this, permissions, 1)

                            else -> startScanning()
                        }
                    }
                }
            }

            else -> startScanning()
        }
    }

    // ────────────────────────────────────────────
    //  初始化
    // ────────────────────────────────────────────

    private fun initViews() {
        findViewById<ToolbarTitleView>(R.id.mToolBarTitleView).setOnLeftClickListener {
            finish()
        }

        // Rescanning goes through the full environment check rather than straight to
        // startScanning.
        findViewById<Button>(R.id.mBtnScanAgain).setOnClickListener {
            checkEnvironment()
        }

        findViewById<RecyclerView>(R.id.mRecyclerView).run {
            layoutManager = LinearLayoutManager(this@AddDeviceActivity)
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(this@AddDeviceActivity, DividerItemDecoration.VERTICAL).apply {
                // The divider drawable is set only when the resource resolves; otherwise the
                // decoration's default is used.
                ContextCompat.getDrawable(getContext(), R.drawable.shape_divider)?.let { setDrawable(it) }
            })
            adapter = deviceAdapter
        }

        // The scan is stopped before connecting, but the countdown keeps running until its own
        // onFinish.
        deviceAdapter.setOnItemClickListener { _, _, position ->
            selectedDevice = deviceAdapter.getItem(position)
            stopScanning()
            selectedDevice?.let { connectDevice(it.deviceMac) }
        }
    }

    /**
     * Only a true click result opens this app's system details page; any other result does
     * nothing.
     */
    private fun showPermissionDialog() {
        this.permissionDialog.setFunctions(FunctionRegistry().addParamFunction(object :
            FunctionRegistry.ParamFunction<Boolean>("DIALOG_CLICK_RESULT") {
            override fun invoke(param: Boolean) {
                when (param) {
                    true -> Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        addCategory(Intent.CATEGORY_DEFAULT)
                        data = Uri.parse("package:$packageName")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    }.also { startActivity(it) }
                    else -> {}
                }
            }
        }))
        this.permissionDialog.show(supportFragmentManager, "permissionDialog")
    }

    /**
     * Restarts the countdown from the full 5 s and clears the old results, then disables the
     * rescan button until stopScanning re-enables it.
     */
    private fun startScanning() {
        countDownTimer.start()
        deviceAdapter.clearData()
        findViewById<TextView>(R.id.mTvEmpty).setViewVisible(false)
        findViewById<RecyclerView>(R.id.mRecyclerView).setViewVisible(true)
        findViewById<Button>(R.id.mBtnScanAgain).isEnabled = false
        findViewById<Button>(R.id.mBtnScanAgain).text = getString(R.string.text_scanning)
        scanManager.startScan(scanCallback)
    }

    /**
     * Detaching the callback means no further results reach the adapter. The button is re-enabled
     * so a new scan can be started.
     */
    private fun stopScanning() {
        findViewById<Button>(R.id.mBtnScanAgain).isEnabled = true
        findViewById<Button>(R.id.mBtnScanAgain).text = getString(R.string.text_scan_again)
        scanManager.removeListener(scanCallback)
    }

    /**
     * Keeps only devices with RSSI above -70: -65 is listed, while -70 and -85 are dropped. The
     * saved bracelet is skipped, and each kept result's scanData is cast to BraceletDevice.
     */
    private val scanCallback = ScanListener { bleDevice ->
        when {
            bleDevice.rssi > -70 -> when {
                !TextUtils.equals(
                    bleDevice.device.address,
                    savedDevice?.deviceMac
                ) -> deviceAdapter.addDevice(bleDevice.scanData as BraceletDevice)
            }
        }
    }

    // ────────────────────────────────────────────
    //  BLE 连接回调
    // ────────────────────────────────────────────

    override fun connectDevice(mac: String) {
        // With no bound bleService nothing happens and no dialog is shown. Otherwise the loading
        // dialog's cancel action disconnects this MAC through CancelLoadingCallback.
        bleService?.run {
            connect(mac)
            connectDialog.setFunctions(
                FunctionRegistry().addVoidFunction(
                    CancelLoadingCallback("CANCEL_LOADING_DIALOG_CALLBACK", this@AddDeviceActivity, mac)
                )
            )
            connectDialog.show(supportFragmentManager, "connectDialog")
        }
    }

    /**
     * A drop of the selected device's connection, at any stage, closes the loading dialog and
     * reports that adding failed.
     */
    override fun onGattDisconnected(gatt: BluetoothGatt) {
        when (TextUtils.equals(gatt.device.address, selectedDevice?.deviceMac)) {
            true -> connectDialog.dismissAllowingStateLoss().also {
                showToast(getString(R.string.toast_add_fail))
            }
            else -> {}
        }
    }

    /**
     * Once the selected device's services are found, the loading dialog is replaced by the
     * password prompt. Input of any length other than 6 only shows a hint; a 6-character input is
     * written as the verify command to this device's address.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt) {
        when (TextUtils.equals(gatt.device.address, selectedDevice?.deviceMac)) {
            true -> connectDialog.dismissAllowingStateLoss().also {
                passDialog.setFunctions(FunctionRegistry().addParamFunction(object :
                    FunctionRegistry.ParamFunction<String>("FUNCTION_HAS_PARAM_NO_RESULT") {
                    override fun invoke(content: String) {
                        when {
                            content.length != 6 -> showToast(getString(R.string.hint_input_pass))
                            else -> {
                                devicePass = content
                                writeData(BleCommands.verifyPasswordCommand(content), gatt.device.address)
                            }
                        }
                    }
                }))
                passDialog.show(supportFragmentManager, "passDialog")
            }
            else -> {}
        }
    }

    /**
     * Handles the password reply from the selected device. A null parse result means the
     * notification is not a password reply and is ignored. True saves the device and returns it;
     * false reports a wrong password.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        when {
            TextUtils.equals(
                selectedDevice?.deviceMac,
                gatt.device.address
            ) -> when (val bindSuccess = BraceletParser.parsePasswordResult(characteristic.value)) {
                null -> return
                true -> {
                    val deviceName = gatt.device.name
                    val mac = gatt.device.address
                    val password = devicePass
                    // The non-null assertions hold because the address check above is true only
                    // when selectedDevice is non-null, since a GATT device address is never null.
                    val companyID = selectedDevice!!.companyID
                    val majorID = selectedDevice!!.majorID
                    val minorID = selectedDevice!!.minorID
                    val newDevice = SaveDevice(
                        mac, deviceName, password,
                        companyID, majorID, minorID
                    )
                    try {
                        // The repository is opened before saving, and a save failure keeps the
                        // activity open with a toast.
                        SaveDeviceRepository.getInstance().open()
                        SaveDeviceRepository.getInstance().save(newDevice)
                        val data = Intent().apply {
                            putExtra("saveDevice", newDevice)
                        }
                        // The result carries the new device under the same "saveDevice" key this
                        // activity reads from its own intent.
                        setResult(Activity.RESULT_OK, data)
                        finish()
                    } catch (e: SQLiteConstraintException) {
                        showToast(getString(R.string.toast_is_exit))
                    } catch (e: Exception) {
                        showToast(getString(R.string.toast_add_fail))
                    }
                }

                else -> when (bindSuccess) {
                    false -> showToast(getString(R.string.toast_pass_error))
                    else -> {}
                }
            }
        }
    }

    // ────────────────────────────────────────────
    //  Companion
    // ────────────────────────────────────────────

    companion object Launcher {
        /**
         * The result, with the new SaveDevice, arrives in the fragment's onActivityResult under
         * requestCode; device may be null when none is saved yet.
         */
        fun start(fragment: Fragment, device: SaveDevice?, requestCode: Int) {
            Intent(fragment.activity, AddDeviceActivity::class.java).run {
                putExtra("saveDevice", device)
                fragment.startActivityForResult(this, requestCode)
            }
        }
    }

    // ────────────────────────────────────────────
    //  扫描进度条计时器
    // ────────────────────────────────────────────

    private class ScanCountDownTimer(
        activity: AddDeviceActivity,
        millisInFuture: Long,
        countDownInterval: Long
    ) : CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * A weak reference stops a running timer from keeping a finished activity in memory;
         * callbacks do nothing once it has been collected.
         */
        private val activityRef = WeakReference(activity)

        /**
         * Progress is 100 - millisUntilFinished / 50, so 5000 ms left gives 0, 2500 ms gives 50
         * and 0 ms gives 100.
         */
        override fun onTick(millisUntilFinished: Long) {
            activityRef.get()?.let { activity ->
                activity.progressBar?.progress = 100 - (millisUntilFinished / 50).toInt()
            }
        }

        /**
         * Ends the scan, then shows the empty message if nothing was listed, or the list
         * otherwise.
         */
        override fun onFinish() {
            activityRef.get()?.let { activity ->
                activity.progressBar.progress = 100
                activity.stopScanning()
                val empty = activity.deviceAdapter.itemCount == 0
                activity.findViewById<TextView>(R.id.mTvEmpty).setViewVisible(empty)
                activity.findViewById<RecyclerView>(R.id.mRecyclerView).setViewVisible(!empty)
            }
        }
    }
}
