/*
 * Shows and edits the settings of one saved bracelet over BLE. onCreate takes the SaveDevice from
 * the intent extra and wires the views. When the base class reports the service ready, the screen
 * sends a settings query, then a firmware version query a second later. Every reply reaches
 * onCharacteristicChanged, which tries the parsers in a fixed order. It stops at the first write
 * acknowledgement or version reply; otherwise it refreshes the switches and the distance item from
 * a settings reply. Deleting the device disconnects it, removes its record and returns RESULT_OK
 * to the calling fragment.
 */
package com.dallarex.bracelet.activity.device

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View

import androidx.fragment.app.Fragment

import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseBLEActivity
import com.dallarex.bracelet.activity.device.ota.nodic.NrfOtaActivity
import com.dallarex.bracelet.activity.other.ModifyIdActivity
import com.dallarex.bracelet.entity.data.FirVersion
import com.dallarex.bracelet.entity.db.SaveDevice
import com.dallarex.bracelet.view.ToolbarTitleView
import com.dallarex.bracelet.view.dialog.ActionSheetDialog
import com.dallarex.bracelet.view.dialog.AlertDialogFragment
import com.dallarex.bracelet.view.dialog.InputPassDialog
import app.bridge.function.FunctionRegistry
import app.util.BraceletParser
import app.util.BleCommands
import app.repository.SaveDeviceRepository
import app.firmware.task.FirmwareVersionTask
import com.dallarex.bracelet.utils.SPUtils
import kotlinx.android.synthetic.main.activity_device_setting.*

/**
 * 功能描述：设备设置页面
 */
class DeviceSettingActivity : BaseBLEActivity(), View.OnClickListener {

    // Main-looper handler that holds only the delayed version query, so onDestroy can cancel it if
    // the screen closes within that second.
    private val handler = Handler(Looper.getMainLooper())

    // Assigned in onCreate from the intent extra. Every write and the reply filter use its
    // deviceMac.
    private lateinit var saveDevice: SaveDevice

    // Three labels: index i pairs with distance code i + 1, both when sending in showDistanceSheet
    // and when showing a reported distance.
    private val distanceList: Array<String> by lazy { resources.getStringArray(R.array.distance_array) }

    private val passDialog: InputPassDialog by lazy { InputPassDialog.newInstance() }

    private val deleteDialog: AlertDialogFragment by lazy {
        AlertDialogFragment.newInstance(
            true,
            getString(R.string.dialog_delete_device),
            getString(R.string.delete_device_prompt),
            getString(R.string.confirm)
        )
    }

    // Read by onClick. While it is null, tapping the version item starts nothing.
    var firVersion: FirVersion? = null

    companion object {

        /**
         * 启动器
         */
        fun start(fragment: Fragment, saveDevice: SaveDevice, requestCode: Int) {
            // The device travels as a parcelable extra under key "saveDevice". The screen is
            // started for a result so the fragment learns of a deletion through RESULT_OK.
            val intent = Intent(fragment.activity, DeviceSettingActivity::class.java)
            intent.putExtra("saveDevice", saveDevice)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun onServiceReady() {
        writeData(BleCommands.querySettings(), saveDevice.deviceMac)
        // The version query goes through the handler instead of being sent directly, so it can be
        // removed in onDestroy.
        handler.postDelayed({
            writeData(BleCommands.queryFirmwareVersion(), saveDevice.deviceMac)
        }, 1000)
    }

    /**
     * 初始化控件
     */
    private fun initViews() {
        mToolBarTitleView.setOnLeftClickListener(object : ToolbarTitleView.OnLeftClickListener {
            override fun onLeftClick() = finish()
        })

        mItemDistance.setOnClickListener(this)
        mItemModifyPass.setOnClickListener(this)
        mItemDelete.setOnClickListener(this)
        mItemWhiteList.setOnClickListener(this)
        mItemModifyId.setOnClickListener(this)
        mItemPowerSave.setOnClickListener(this)

        // A user toggle writes at once. Device-reported states are applied with setCheckedNoEvent,
        // so they do not come back here as new writes.
        mSwitchVibrate.setOnCheckedChangeListener { _, checked ->
                    writeData(BleCommands.setVibrate(checked), saveDevice.deviceMac)
                }

        mSwitchLight.setOnCheckedChangeListener { _, checked ->
                    writeData(BleCommands.setLight(checked), saveDevice.deviceMac)
                }

        // Each ID is zero-padded to five digits: companyID 42, majorID 7 and minorID 12345 display
        // as "00042-00007-12345".
        val companyID: String = String.format("%05d", saveDevice.companyID)
        val majorID: String = String.format("%05d", saveDevice.majorID)
        val minorID: String = String.format("%05d", saveDevice.minorID)
        mItemID.setContent("$companyID-$majorID-$minorID")
    }

    /**
     * 弹出删除提示框
     */
    private fun showDeleteDialog() {
        // The callback is registered under the key "DIALOG_CLICK_RESULT". Only a true result
        // deletes; false leaves everything as it was.
        deleteDialog.setFunctions(FunctionRegistry().addParamFunction(
            object : FunctionRegistry.ParamFunction<Boolean>("DIALOG_CLICK_RESULT") {
                override fun invoke(params: Boolean) {
                    if (params) {
                        // The device is disconnected before its record is deleted, and RESULT_OK
                        // with an empty intent is set before finish so the caller receives it.
                        disconnectDevice(saveDevice.deviceMac)
                        SaveDeviceRepository.getInstance().delete(saveDevice)
                        val intent = Intent()
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        ))
        deleteDialog.show(supportFragmentManager, "deleteDialog")
    }

    /**
     * 弹出警告距离
     */
    private fun showDistanceSheet() {
        val dialog = ActionSheetDialog(this)
        dialog.buildDialog()
        dialog.setTitle(getString(R.string.device_detail_warn_distance))
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        // The first label sends code 1, the second code 2, the third code 3. The label is shown
        // before the device acknowledges, and a failed acknowledgement only shows a toast.
        dialog.addItem(distanceList[0], ActionSheetDialog.SheetItemColor.Blue,
            ActionSheetDialog.OnSheetItemClickListener {
                mItemDistance.setContent(distanceList[0])
                writeData(BleCommands.setDistance(1), saveDevice.deviceMac)
            })

        dialog.addItem(distanceList[1], ActionSheetDialog.SheetItemColor.Blue,
            ActionSheetDialog.OnSheetItemClickListener {
                mItemDistance.setContent(distanceList[1])
                writeData(BleCommands.setDistance(2), saveDevice.deviceMac)
            })

        dialog.addItem(distanceList[2], ActionSheetDialog.SheetItemColor.Blue,
            ActionSheetDialog.OnSheetItemClickListener {
                mItemDistance.setContent(distanceList[2])
                writeData(BleCommands.setDistance(3), saveDevice.deviceMac)
            })

        dialog.show()
    }

    /**
     * 弹出密码输入框
     */
    private fun showPassDialog() {
        passDialog.setFunctions(FunctionRegistry().addParamFunction(
            object : FunctionRegistry.ParamFunction<String>("FUNCTION_HAS_PARAM_NO_RESULT") {
                override fun invoke(params: String) {
                    // Only exactly six characters are accepted. Any other length shows a hint and
                    // sends nothing.
                    if (params.length != 6) {
                        showToast(getString(R.string.hint_input_pass))
                    } else {
                        // The new password is kept on the in-memory device at once, but it is
                        // saved to the repository only when the device acknowledges it in
                        // onCharacteristicChanged.
                        saveDevice.password = params
                        writeData(BleCommands.setPassword(params), saveDevice.deviceMac)
                    }
                }
            }))
        passDialog.show(supportFragmentManager, "passDialog")
    }

    override fun onClick(v: View?) {
        // The views are compared by reference, so only the exact item instances match.
        when {
            v == mItemDistance // 警告距离
            -> showDistanceSheet()
            v == mItemModifyPass // 修改密码
            -> showPassDialog()
            v == mItemVersion // ota升级
            -> firVersion?.let { NrfOtaActivity.start(this, saveDevice, it) }
            v == mItemDelete // 删除设备
            -> showDeleteDialog()
            v == mItemWhiteList // 白名单
            -> WhiteListActivity.start(this, saveDevice)
            v == mItemModifyId // 修改ID
            -> ModifyIdActivity.start(this, saveDevice)
            v == mItemPowerSave // 省电模式
            -> PowerSaveActivity.start(this, saveDevice)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_setting)

        // If the extra is missing, initViews never runs and saveDevice stays unassigned.
        intent.getParcelableExtra<SaveDevice>("saveDevice")?.let {
            saveDevice = it
            initViews()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * 数据回调
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt,
                                       characteristic: BluetoothGattCharacteristic) {
        val value = characteristic.value
        // Replies from any other device handled by the base class are ignored.
        if (TextUtils.equals(saveDevice.deviceMac, gatt.device.address)) {
            // A non-null parse result means the packet was this kind of acknowledgement. The
            // return stops the later parsers from reading the same bytes.
            BraceletParser.parseSetLightResult(value)?.apply {
                if (!this) {
                    showToast(getString(R.string.toast_setting_fail))
                }
                return
            }

            BraceletParser.parseSetVibrateResult(value)?.apply {
                if (!this) {
                    showToast(getString(R.string.toast_setting_fail))
                }
                return
            }

            BraceletParser.parseSetDistanceResult(value)?.apply {
                if (!this) {
                    showToast(getString(R.string.toast_setting_fail))
                }
                return
            }

            BraceletParser.parseSetPasswordResult(value)?.apply {
                if (this) {
                    showToast(getString(R.string.toast_modify_success))
                    // Persists the password that was stored on saveDevice when it was sent.
                    SaveDeviceRepository.getInstance().save(saveDevice)
                } else {
                    showToast(getString(R.string.toast_modify_fail))
                }
                return
            }

            val version = BraceletParser.parseFirmwareVersion(value)
            version?.apply {
                mItemVersion.setContent(this)
                // Shows the reported version, then starts a fetch of a version XML. The base URL
                // comes from the SPUtils key "SP_FIRMWARE_SERVER", falls back to a built-in
                // default, and has a fixed path appended.
                FirmwareVersionTask(this@DeviceSettingActivity)
                    .execute(SPUtils.getString("SP_FIRMWARE_SERVER", "https://203.0.113.10") + "/OTA/Ble/BRACELET/NRF/version.xml")
                return
            }

            // These three parses do not return, so one settings packet can update light, vibrate
            // and distance together.
            BraceletParser.parseLightFlag(value)?.apply {
                mSwitchLight.setCheckedNoEvent(this)
            }

            BraceletParser.parseVibrateFlag(value)?.apply {
                mSwitchVibrate.setCheckedNoEvent(this)
            }

            BraceletParser.parseDistance(value)?.apply {
                // Codes outside 1..3 are ignored. Code 2, for example, shows distanceList[1].
                if (this in 1..3) {
                    mItemDistance.setContent(distanceList[this - 1])
                }
            }
        }
    }
}
