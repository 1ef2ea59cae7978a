/*
 * Lets the user read and change a bracelet's power-save time window and on/off state over BLE.
 * When the service is ready a query is written, and each reply from that bracelet's MAC either
 * fills the start and stop text views and the switch, or reports whether a set command succeeded,
 * closing the screen on success. The time pickers write "HH:mm" into the same text views. The
 * toolbar's right button reads those strings back, parses them and writes the set command, so the
 * two text views hold the values that replies, pickers and saving share.
 */
package com.dallarex.bracelet.activity.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import app.util.BleCommands
import app.util.BraceletParser
import app.bridge.function.FunctionRegistry
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseBLEActivity
import com.dallarex.bracelet.entity.db.SaveDevice
import com.dallarex.bracelet.view.ToolbarTitleView
import com.dallarex.bracelet.view.dialog.AlertDialogFragment
import com.dallarex.bracelet.view.dialog.TimePickerDialogFragment
import kotlinx.android.synthetic.main.activity_power_save.*
import java.text.DecimalFormat
import java.util.Calendar

/**
 * Power save time activity
 */
class PowerSaveActivity : BaseBLEActivity(), View.OnClickListener {
    /**
     * One picker is reused for both rows; onClick swaps in a new function registry before each
     * show so the picked time lands in the right text view.
     */
    private val timePickerDialog by lazy {
        TimePickerDialogFragment()
    }
    private val tipDialog by lazy {
        AlertDialogFragment.newInstance(true, getString(R.string.tv_power_describe),
                null, getString(R.string.tip_hint))
    }
    /**
     * Assigned from the intent extra in onCreate; every command and reply check uses its
     * deviceMac.
     */
    private lateinit var saveDevice: SaveDevice
    /**
     * Pads to two digits, so hour 7 and minute 5 show as "07:05", the form the save handler splits
     * on ":".
     */
    private val timeFormat = DecimalFormat("00")

    /**
     * Asks the bracelet for its current window; the answer comes back through
     * onCharacteristicChanged.
     */
    override fun onServiceReady() {
        writeData(BleCommands.queryPowerSave(), saveDevice.deviceMac)
    }

    @SuppressLint("SetTextI18n")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val deviceAddress = gatt.device.address
        // Replies from any other connected bracelet reach this callback too and are ignored.
        if (!TextUtils.equals(deviceAddress, saveDevice.deviceMac)) return
        // A non-null config means this reply is the window itself; otherwise the same bytes are
        // tried as a set result, and a reply matching neither is ignored.
        val config = BraceletParser.parseDateTime(characteristic.value)
        if (config != null) {
            mTvStartTime.text = "${timeFormat.format(config.startHour)}:${timeFormat.format(config.startMinute)}"
            mTvStopTime.text = "${timeFormat.format(config.stopHour)}:${timeFormat.format(config.stopMinute)}"
            mSwitchState.setCheckedNoEvent(config.enabled)
            return
        }
        // True shows success and closes the screen; false shows failure and keeps the user's times
        // for another try.
        val modifyResult = BraceletParser.parseSetPowerSaveResult(characteristic.value)
        if (modifyResult != null) {
            if (modifyResult) {
                showToast(getString(R.string.toast_modify_success))
                finish()
            } else showToast(getString(R.string.toast_modify_fail))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_power_save)
        saveDevice = intent.getParcelableExtra("saveDevice") ?: return
        setupListeners()
    }

    private fun setupListeners() {
        mToolBarTitleView.setOnLeftClickListener(object : ToolbarTitleView.OnLeftClickListener {
            override fun onLeftClick() {
                finish()
            }
        })
        mToolBarTitleView.setOnRightClickListener(object : ToolbarTitleView.OnRightClickListener {
            override fun onRightClick() {
                val startTime = mTvStartTime.text.toString()
                val stopTime = mTvStopTime.text.toString()
                // An empty view means neither a reply nor the picker has filled it yet, so there
                // is nothing to parse.
                if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(stopTime)) {
                    showToast(getString(R.string.toast_set_time))
                    return
                }
                // A window that starts and ends at the same minute, e.g. "22:00" to "22:00", is
                // rejected before anything is sent.
                if (TextUtils.equals(startTime, stopTime)) {
                    showToast(getString(R.string.toast_same_time))
                    return
                }
                // "07:05" splits into ["07", "05"] and maps to [7, 5]; toInt would throw on text
                // not in the "HH:mm" form this class writes.
                val startTimeArray = startTime.split(":").map { it.toInt() }
                val stopTimeArray = stopTime.split(":").map { it.toInt() }
                val startHour = startTimeArray[0]
                val startMinute = startTimeArray[1]
                val stopHour = stopTimeArray[0]
                val stopMinute = stopTimeArray[1]
                // The switch state goes in the same command, and the bracelet's answer is handled
                // by parseSetPowerSaveResult above.
                writeData(BleCommands.setPowerSaveTime(startHour, startMinute, stopHour, stopMinute, mSwitchState.isChecked),
                        saveDevice.deviceMac)
            }
        })
        mLineStartTime.setOnClickListener(this)
        mLineStopTime.setOnClickListener(this)
        mTvTimeLabel.setOnClickListener(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {
        if (v == mLineStartTime) {
            timePickerDialog.setFunctionRegistry(FunctionRegistry().apply {
                addParamFunction(object : FunctionRegistry.ParamFunction<Calendar>("FUNCTION_TIME_PICKER_RESULT") {
                    override fun invoke(calendar: Calendar) {
                        // HOUR_OF_DAY gives 0–23, so 9:30 PM shows as "21:30".
                        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)
                        mTvStartTime.text = "${timeFormat.format(hourOfDay)}:${timeFormat.format(minute)}"
                    }
                })
            })
            timePickerDialog.show(supportFragmentManager, "mTimePickerDialog")
            return
        }
        if (v == mLineStopTime) {
            timePickerDialog.setFunctionRegistry(FunctionRegistry().apply {
                addParamFunction(object : FunctionRegistry.ParamFunction<Calendar>("FUNCTION_TIME_PICKER_RESULT") {
                    override fun invoke(calendar: Calendar) {
                        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)
                        mTvStopTime.text = "${timeFormat.format(hourOfDay)}:${timeFormat.format(minute)}"
                    }
                })
            })
            timePickerDialog.show(supportFragmentManager, "mTimePickerDialog")
            return
        }
        // Tapping the label explains the feature in a tip dialog.
        if (v == mTvTimeLabel) {
            tipDialog.show(supportFragmentManager, "mTipDialog")
        }
    }

    companion object PowerSaveStarter {
        /**
         * Stores the device under "saveDevice", the key onCreate reads.
         */
        fun start(context: Context, saveDevice: SaveDevice) {
            context.startActivity(Intent(context, PowerSaveActivity::class.java).apply {
                putExtra("saveDevice", saveDevice)
            })
        }
    }
}
