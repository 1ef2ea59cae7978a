/*
 * Shows the bracelets found by a Bluetooth scan with their temperatures, and collects the ones at
 * or above a warning threshold for recording. Each scan result goes into ScanResultHandler, which
 * batches new devices. The batch goes to a background HandlerThread, where PersonRepository fills
 * in the names, and is then posted back to the main looper to be added to the adapter and counted
 * in the title. Scanning starts only when the fragment becomes visible and Bluetooth, location
 * services and location permission are all in place, in that order. An RxBus FloatHolder event
 * replaces the threshold and empties the list.
 */
package com.dallarex.bracelet.activity.check.fragment

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.dallarex.ble.common.data.BleDevice
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseFragment
import com.dallarex.bracelet.activity.check.CheckSettingActivity
import com.dallarex.bracelet.adapter.DeviceAdapter
import com.dallarex.bracelet.entity.db.BraceletDevice
import com.dallarex.bracelet.service.RecordIntentService
import com.dallarex.bracelet.utils.SPUtils
import com.dallarex.bracelet.view.ToolbarTitleView
import com.dallarex.bracelet.view.dialog.AlertDialogFragment
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.android.synthetic.main.fragment_scan.*
import app.data.holder.FloatHolder
import app.repository.PersonRepository
import app.util.BraceletScanParser
import app.util.DeviceUtils
import app.util.RxBus
import app.bridge.function.FunctionRegistry
import app.retry.SchedulerUtils
import app.util.setViewVisible
import ble.scan.ScanListener

/**
 * 测温列表
 */
class CheckFragment : BaseFragment() {

    private val disposables = CompositeDisposable()
    /**
     * Threshold read once from preferences, defaulting to 37.3, and later replaced by FloatHolder
     * events; the comparison is >=, so a reading of exactly 37.3 counts as abnormal.
     */
    private var warningTemperature = SPUtils.getFloat("SP_WARNING_TEMPERATURE", 37.3f)

    private val openBleDialog by lazy {
        AlertDialogFragment.newInstance(
            false, getString(R.string.toast_open_ble), getString(R.string.setting), null
        )
    }

    private val locationDialog by lazy {
        AlertDialogFragment.newInstance(
            false, getString(R.string.location_permission), getString(R.string.setting), null
        )
    }

    private val permissionDialog by lazy {
        AlertDialogFragment.newInstance(
            false, getString(R.string.dialog_location_permission), getString(R.string.ok), getString(
                R.string.cancel
            )
        )
    }

    /**
     * Over-threshold devices build up across scan results until one arrives while recording is
     * enabled; they are then handed to RecordIntentService in one call and the list is emptied.
     */
    private val abnormalDevices = ArrayList<BraceletDevice>()

    private val scanManager by lazy { BraceletScanParser() }

    private val deviceAdapter by lazy { DeviceAdapter(R.layout.layout_item_board, true, false) }

    private val handlerThread by lazy { HandlerThread("queryName") }
    /**
     * Built lazily from handlerThread's looper, so it must not be touched before onCreate has
     * started the thread.
     */
    private val bgHandler by lazy { Handler(handlerThread.looper) }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    // 扫描结果处理
    private inner class ScanResultHandler : ScanListener {

        /**
         * Devices found but not yet shown by the adapter; membership checks rely on BraceletDevice
         * equality.
         */
        val scannedDevices = ArrayList<BraceletDevice>()
        /**
         * The scan data is cast to BraceletDevice without a check, so any other scanData type
         * throws here.
         */
        override fun onDeviceFound(device: BleDevice) {
            val braceletDevice = device.scanData as BraceletDevice

            // A device is new only if it is neither waiting in the batch nor already listed. If
            // device A arrives twice before its name query finishes, the second copy is skipped,
            // so it is neither queued again nor added twice to abnormalDevices.
            if (!scannedDevices.contains(braceletDevice) && !deviceAdapter.data.contains(
                    braceletDevice
                )
            ) {
                scannedDevices.add(braceletDevice)

                if (braceletDevice.temperature >= warningTemperature) {
                    abnormalDevices.add(braceletDevice)
                }
            }

            // With recording disabled, results still enter the batch but no query is posted, so
            // nothing reaches the list until a later result arrives with recording on.
            if (DeviceUtils.isRecordingEnabled()) {
                if (abnormalDevices.isNotEmpty() && context != null) {
                    RecordIntentService.start(context!!, abnormalDevices)
                    abnormalDevices.clear()
                }
                // One name-query task is posted for every scan result while recording is on. Tasks
                // run one after another on the single handlerThread, each on a copy of the batch,
                // because scan results keep adding to it on the main thread.
                bgHandler.post(DeviceQueryTask(ArrayList(scannedDevices)))
            }
        }

        // 查询设备名称任务
        private inner class DeviceQueryTask(private val devices: List<BraceletDevice>) : Runnable {

            override fun run() {
                val repository = PersonRepository.getInstance()
                // The repository lookup runs on the background thread, and the result is passed
                // back to the main looper because the adapter and views may only be touched there.
                val updatedList = repository.fillDeviceNames(devices)
                mainHandler.post(DeviceListUpdater(updatedList))
            }
        }

        // UI更新任务
        private inner class DeviceListUpdater(
            private val deviceList: List<BraceletDevice>
        ) : Runnable {

            override fun run() {
                // Two queries can return the same device when results arrive faster than they run.
                deviceAdapter.addData(deviceList.filterNot { deviceAdapter.data.contains(it) })
                mTvEmpty.setViewVisible(false)
                val title = "${getString(R.string.detection)}(${deviceAdapter.itemCount})"
                mToolBarTitleView.setTitle(title)
                // What the adapter now holds leaves the batch. From here on, duplicates are
                // caught by the adapter check.
                scannedDevices.removeAll(deviceList)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The thread is started before any lazy bgHandler access, so that it has a looper when the
        // handler is built.
        handlerThread.start()
    }

    override fun onDestroy() {
        // Quitting stops the background looper, so queued name queries that have not started yet
        // are dropped.
        handlerThread.quit()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The threshold changes through the bus from elsewhere. Clearing the adapter lets already
        // shown devices pass the duplicate check again, so later results add them back and judge
        // them against the new threshold.
        val subscription = RxBus.getInstance().ofType(FloatHolder::class.java)
            .compose(SchedulerUtils.applySchedulers())
            .subscribe(object : Consumer<FloatHolder> {
                override fun accept(rxEvent: FloatHolder) {
                    warningTemperature = rxEvent.value
                    deviceAdapter.clearData()
                    mToolBarTitleView.setTitle("${getString(R.string.detection)}(${deviceAdapter.itemCount})")
                }
            })
        disposables.add(subscription)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stopping the subscription with the view keeps events from updating a toolbar that no
        // longer exists.
        disposables.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mToolBarTitleView.setOnRightClickListener(object : ToolbarTitleView.OnRightClickListener{
            override fun onRightClick() {
                startActivity(Intent(activity, CheckSettingActivity::class.java))
            }
        })
        mToolBarTitleView.setOnLeftClickListener(object : ToolbarTitleView.OnLeftClickListener{
            override fun onLeftClick() {
                // Only the list is cleared here; the count in the title keeps its old value until
                // the next update.
                deviceAdapter.clearData()
            }
        })

        // The RecyclerView is set up once per view, and the same lazily created adapter is reused
        // across view recreations.
        mRecyclerView.setLayoutManager(LinearLayoutManager(context))
        mRecyclerView.setHasFixedSize(true)
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(context!!, R.drawable.list_divider_horizontal)
            ?.let { dividerItemDecoration.setDrawable(it) }
        mRecyclerView.addItemDecoration(dividerItemDecoration)
        mRecyclerView.setAdapter(deviceAdapter)
    }

    /**
     * Each check that fails shows a dialog or a permission request and returns, and the next
     * attempt comes when the fragment becomes visible again. Below API 23 location permissions are
     * granted at install time, so only the Bluetooth check applies.
     */
    private fun checkPermissionsAndScan() {
        val currentActivity = activity ?: return

        // 蓝牙开启检查
        if (!scanManager.isBluetoothEnabled()) {
            openBleDialog.setFunctions(FunctionRegistry().addParamFunction(BluetoothEnableCallback("DIALOG_CLICK_RESULT", this)))
            openBleDialog.show(childFragmentManager, "openBleDialog")
            return
        }

        // 动态权限处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!DeviceUtils.isLocationEnabled(currentActivity)) {
                locationDialog.setFunctions(FunctionRegistry().addParamFunction(LocationSettingsCallback("DIALOG_CLICK_RESULT", this)))
                locationDialog.show(childFragmentManager, "locationDialog")
                return
            }

            val requiredPermissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )

            if (!hasPermissions(currentActivity, requiredPermissions)) {
                // While the explanation dialog is showing, the permission request is not sent
                // again.
                if (!permissionDialog.isShowing) {
                    requestPermissions(requiredPermissions, 1)
                }
            } else {
                scanManager.startScan(scanCallback)
            }
        } else {
            scanManager.startScan(scanCallback)
        }
    }

    // 权限请求结果处理
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        // A cancelled request has an empty grantResults, which counts as not granted.
        val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

        // Request code 1 matches the one used in checkPermissionsAndScan; results for any other
        // code are ignored.
        if (requestCode == 1) {
            if (!allGranted) {
                showPermissionDialog()
            } else {
                scanManager.startScan(scanCallback)
            }
        }
    }

    // 显示权限对话框
    private fun showPermissionDialog() {
        // Confirming sends the user to this app's system settings page, where the location
        // permission can be granted by hand. Cancelling only shows a toast.
        permissionDialog.setFunctions(FunctionRegistry().addParamFunction(object : FunctionRegistry.ParamFunction<Boolean>("DIALOG_CLICK_RESULT") {
            override fun invoke(confirmed: Boolean) {
                if (confirmed) {
                    // 打开应用设置页面
                    val intent = Intent().apply {
                        addCategory(Intent.CATEGORY_DEFAULT)
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // The package: URI selects this app's details page. If the fragment is
                        // detached, activity is null and the package part becomes the text null.
                        data = Uri.parse("package:${activity?.packageName}")
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        )
                    }
                    startActivity(intent)
                } else {
                    showToast(getString(R.string.toast_no_location))
                }
            }
        }))
        permissionDialog.show(childFragmentManager, "permissionDialog")
    }

    // 用户可见变化处理
    override fun setUserVisible(isVisibleToUser: Boolean, lazyLoad: Boolean) {
        super.setUserVisible(isVisibleToUser, lazyLoad)
        // Becoming visible reruns the full check sequence, and hiding only detaches the listener
        // from scanManager. The batch in scanCallback is kept, so devices found earlier stay
        // pending.
        if (isVisibleToUser) {
            checkPermissionsAndScan()
        } else {
            scanManager.removeListener(scanCallback)
        }
    }

    /**
     * Initialised when the fragment is constructed, like the other properties. The single instance
     * is shared across every startScan and removeListener call, so removeListener detaches the
     * same object that was registered.
     */
    private val scanCallback = ScanResultHandler()

    // 蓝牙开启回调
    private class BluetoothEnableCallback(
        functionName: String,
        private val fragment: CheckFragment
    ) : FunctionRegistry.ParamFunction<Boolean>(functionName) {

        // The confirmed flag is ignored, so either button opens the system Bluetooth enable
        // request.
        override fun invoke(confirmed: Boolean) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            fragment.startActivity(intent)
        }
    }

    // 位置设置回调
    private class LocationSettingsCallback(
        functionName: String,
        private val fragment: CheckFragment
    ) : FunctionRegistry.ParamFunction<Boolean>(functionName) {

        /**
         * Either button opens the system location settings; returning to the fragment reruns the
         * checks only if it becomes visible again.
         */
        override fun invoke(confirmed: Boolean) {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            fragment.startActivity(intent)
        }
    }

    companion object {
        fun newInstance(): CheckFragment {
            return CheckFragment()
        }
    }
}
