/*
 * Shows one saved bracelet: its connection state, the current temperature, a horizontal list of
 * recorded dates and a line chart of the selected date's readings. Commands built by BleCommands
 * are sent, and connect-state queries made, through named calls on the base fragment's functions
 * registry. The host pushes GATT events in through handleDisconnect, sendPassword and
 * handleCharacteristic. Once a password is accepted, the replies chain: the date list, then the
 * history for the last date, then a temperature read every 10 s on the main-thread handler. The
 * saveDevice field is the shared state, and while it is null most entry points return early.
 */
package com.dallarex.bracelet.activity.device.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.holder.BooleanStringHolder
import app.data.holder.NameDataHolder
import app.repository.SaveDeviceRepository
import app.util.BleCommands
import app.util.BraceletParser
import app.bridge.function.FunctionRegistry
import app.util.initLineChartView
import app.util.setViewVisible
import app.util.showHistoryData
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseFragment
import com.dallarex.bracelet.activity.check.AbnormalPersonActivity
import com.dallarex.bracelet.activity.device.AddDeviceActivity
import com.dallarex.bracelet.activity.device.DeviceSettingActivity
import com.dallarex.bracelet.adapter.DateAdapter
import com.dallarex.bracelet.entity.db.SaveDevice
import com.dallarex.bracelet.utils.function.FunctionException
import com.dallarex.bracelet.view.ToolbarTitleView
import com.dallarex.bracelet.view.dialog.AlertDialogFragment
import com.dallarex.bracelet.view.dialog.LoadingDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.github.mikephil.charting.jobs.MoveViewJob
import com.github.mikephil.charting.jobs.ZoomJob
import com.github.mikephil.charting.utils.ObjectPool
import kotlinx.android.synthetic.main.fragment_device.*
import java.text.DecimalFormat

/**
 * Implements View.OnClickListener itself, so the contact, setting and connect-state views all
 * route to onClick.
 */
class DeviceFragment : BaseFragment(), View.OnClickListener {

    companion object DeviceFragmentFactory {
        fun newInstance(): DeviceFragment {
            return DeviceFragment()
        }
    }

    /**
     * Main-looper handler that owns the polling loop. startPolling and onDestroyView remove all of
     * its callbacks, so any other runnable posted here would be removed with them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The bracelet being shown. It is loaded from the repository in setupToolbar or returned from
     * AddDeviceActivity, and null means no device.
     */
    var saveDevice: SaveDevice? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device, container, false)
    }

    private val dateAdapter by lazy { DateAdapter(R.layout.item_text_textsize) }

    /**
     * Views that appear only when a device is set. setViewsVisible toggles them as a group,
     * opposite to mTvEmpty.
     */
    private val viewGroup by lazy {
        arrayListOf(
            mImgContact,
            mImgSetting,
            mTvLabelCur,
            mTvConnectState,
            mTvCurrentTemp,
            mTvLabelUnit,
            mImgBgTemp,
            mDateRecyclerView,
            mLineChart
        )
    }
    /**
     * Created once and reused. connectDevice replaces its cancel callback each time the dialog is
     * shown.
     */
    private val connectDialog by lazy {
        LoadingDialog.newInstance(getString(R.string.dialog_connecting))
    }

    /**
     * Shown from showResetDialog when the bracelet rejects the password.
     */
    private val resetDialog by lazy {
        AlertDialogFragment.newInstance(
            true,
            getString(R.string.dialog_device_reset),
            getString(R.string.tip_reset_bracelet),
            null
        )
    }

    /**
     * setupToolbar picks the first stored device or switches to the empty layout. setupDateList
     * fills the date strip before any device reply.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupToolbar()
        setupDateList()
    }

    /**
     * Request code 1 comes from AddDeviceActivity, opened from the toolbar or the reset dialog.
     * Code 2 comes from DeviceSettingActivity. Results other than RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {
                    mLineChart.data?.clearValues()
                    // A returned device replaces the current one and the device views are shown.
                    // Its date list is requested straight away, without checking the connection
                    // first.
                    val saveDevice = data?.getParcelableExtra<SaveDevice>("saveDevice")
                    if (saveDevice != null) {
                        this.saveDevice = saveDevice
                        setViewsVisible(false)
                        writeData(BleCommands.dateListCommand(), this.saveDevice!!.deviceMac)
                    }
                }
                // Code 2 clears the device, so the empty layout returns and the chart values are
                // dropped.
                2 -> {
                    saveDevice = null
                    setViewsVisible(true)
                    mLineChart.data?.clearValues()
                    showDisconnectedState()
                }
            }
        }
    }

    /**
     * With a connected device, becoming visible sends a sync command and becoming hidden stops
     * polling. A null state (no registry, or a failed query) counts as disconnected, so the label
     * resets and a reconnect is tried without a dialog.
     */
    override fun setUserVisible(visible: Boolean, firstVisible: Boolean) {
        val deviceMac = saveDevice?.deviceMac ?: return
        if (queryConnectState() == true) {
            if (visible) {
                writeData(BleCommands.syncCommand(), deviceMac)
            } else {
                startPolling(false, deviceMac)
            }
        } else {
            showDisconnectedState()
            connectDevice(deviceMac, false)
        }
    }

    /**
     * Clicks are ignored until a device exists. Only the connect-state label starts a connect with
     * the progress dialog.
     */
    override fun onClick(view: View?) {
        val deviceEntity = saveDevice ?: return
        when {
            view == mImgContact -> {
                AbnormalPersonActivity.startWithDevice(activity!!, deviceEntity)
            }
            view == mImgSetting -> {
                DeviceSettingActivity.start(this, deviceEntity, 2)
            }
            view == mTvConnectState -> {
                connectDevice(deviceEntity.deviceMac, true)
            }
        }
    }

    override fun onDestroyView() {
        // Polling stops with the views it updates. The chart job pools are reset before the
        // superclass tears the view down.
        handler.removeCallbacksAndMessages(null)
        resetJobPools()
        super.onDestroyView()
    }

    /**
     * Registry exceptions are logged and swallowed, so a failed write changes nothing on screen.
     * With no registry, the call is skipped.
     */
    private fun writeData(data: ByteArray, deviceMac: String) {
        try {
            functions?.callParamFunction("FUNCTION_WRITE_DATA", NameDataHolder(deviceMac, data))
        } catch (e: FunctionException) {
            e.printStackTrace()
        }
    }

    /**
     * One holder object is sent twice. It goes first with flag true to connect. If the user
     * cancels the dialog, its flag is flipped to false and it is sent again.
     */
    private fun connectDevice(deviceMac: String, showProgress: Boolean) {
        val changeHolder = BooleanStringHolder(true, deviceMac)
        try {
            functions?.callParamFunction("FUNCTION_CONNECT_DEVICE", changeHolder)
        } catch (e: FunctionException) {
            e.printStackTrace()
        }

        if (showProgress) {
            connectDialog.setFunctions(FunctionRegistry().addVoidFunction(object :
                FunctionRegistry.VoidFunction("CANCEL_LOADING_DIALOG_CALLBACK") {
                override fun invoke() {
                    showDisconnectedState()
                    try {
                        changeHolder.flag = false
                        functions?.callParamFunction("FUNCTION_CONNECT_DEVICE", changeHolder)
                    } catch (e: FunctionException) {
                        e.printStackTrace()
                    }
                }
            }))
            connectDialog.show(childFragmentManager, "connectDialog")
        }
    }

    /**
     * Three-way result: true or false from the registry, or null when there is no device, no
     * registry, or the call throws. Most callers test == true, so null acts as disconnected.
     * refreshDeviceState instead does nothing on null.
     */
    private fun queryConnectState(): Boolean? {
        val deviceEntity = saveDevice ?: return null
        return try {
            functions?.callResultFunction(
                "FUNCTION_GET_CONNECT_STATE",
                deviceEntity.deviceMac,
                Boolean::class.javaObjectType
            )
        } catch (e: FunctionException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Re-enables the label as a tappable connect button. A read-progress packet disables it.
     */
    private fun showDisconnectedState() {
        mTvConnectState.isClickable = true
        mTvConnectState.text = getString(R.string.device_check_state)
    }

    /**
     * Events for other addresses are ignored. A match also closes any open connecting dialog.
     */
    fun handleDisconnect(gatt: BluetoothGatt) {
        if (TextUtils.equals(gatt.device.address, saveDevice?.deviceMac)) {
            connectDialog.dismissAllowingStateLoss()
            showDisconnectedState()
            showToast(getString(R.string.toast_disconnect))
        }
    }

    /**
     * Sends the stored password only to the matching address. The result arrives as a packet in
     * handleCharacteristic.
     */
    fun sendPassword(gatt: BluetoothGatt) {
        val saveDevice = saveDevice ?: return
        if (TextUtils.equals(gatt.device.address, saveDevice.deviceMac)) {
            writeData(BleCommands.verifyPasswordCommand(saveDevice.password), gatt.device.address)
        }
    }

    /**
     * For example: if connected, the date list is requested; if false, it reconnects without a
     * dialog; if null, nothing happens.
     */
    fun refreshDeviceState() {
        if (saveDevice == null) return
        val connected = queryConnectState()
        if (connected == true) {
            val cmd = BleCommands.dateListCommand()
            writeData(cmd, saveDevice!!.deviceMac)
        } else if (connected != null && !connected) {
            val deviceMac = saveDevice!!.deviceMac
            connectDevice(deviceMac, false)
        }
    }

    @SuppressLint("SetTextI18n")
    fun handleCharacteristic(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val device = saveDevice ?: return
        if (TextUtils.equals(device.deviceMac, gatt.device.address)) {
            // The password and set-time branches return early. Any other packet is tried against
            // each remaining parser in turn, and every one that matches is applied.
            val currentState = BraceletParser.parsePasswordResult(characteristic.value)
            // A rejected password drops the connection request and offers a reset. An accepted one
            // starts the chain by asking for the date list.
            if (currentState != null) {
                if (currentState) {
                    val cmd = BleCommands.dateListCommand()
                    writeData(cmd, gatt.device.address)
                } else {
                    showDisconnectedState()
                    showResetDialog()
                    try {
                        functions?.callParamFunction(
                            "FUNCTION_CONNECT_DEVICE",
                            BooleanStringHolder(false, saveDevice!!.deviceMac)
                        )
                    } catch (e: FunctionException) {
                        e.printStackTrace()
                    }
                }
                return
            }

            // A reading of exactly 37.3 still gets the blue style, while 37.4 gets red.
            val temperature = BraceletParser.parseTemperature(characteristic.value)
            if (temperature != null) {
                val ctx = context ?: return
                // Readings above 37.3 use the warning style
                if (temperature > 37.3) {
                    mImgBgTemp.setImageResource(R.drawable.bg_temperature_hot)
                    mTvLabelUnit.setTextColor(ContextCompat.getColor(ctx, R.color.red))
                    mTvCurrentTemp.setTextColor(ContextCompat.getColor(ctx, R.color.red))
                } else {
                    mImgBgTemp.setImageResource(R.drawable.bg_temperature_cold)
                    mTvLabelUnit.setTextColor(ContextCompat.getColor(ctx, R.color.blue))
                    mTvCurrentTemp.setTextColor(ContextCompat.getColor(ctx, R.color.blue))
                }
                mTvCurrentTemp.text = decimalFormat.format(temperature)
            }

            // A progress of 45 appends "45%" to the read label. The label stays untappable until
            // showDisconnectedState runs.
            val counter = BraceletParser.parseReadProgress(characteristic.value)
            if (counter != null) {
                mTvConnectState.isClickable = false
                mTvConnectState.text = "${getString(R.string.text_read_data)}$counter%"
            }

            // Because this branch returns, a set-time packet never reaches the calendar or series
            // parsers. The date strip is emptied and a sync is requested instead.
            val timeSet = BraceletParser.parseSetTimeResult(characteristic.value)
            if (timeSet != null) {
                dateAdapter.clearData()
                val cmd = BleCommands.syncCommand()
                writeData(cmd, gatt.device.address)
                connectDialog.dismissAllowingStateLoss()
                return
            }

            // Selecting the last entry requests its history through selectDate. The strip is then
            // scrolled to that entry.
            val dates = BraceletParser.parseCalendarList(characteristic.value)
            if (dates != null) {
                dateAdapter.setDates(dates)
                selectDate(dateAdapter.getItemCount() - 1)
                mDateRecyclerView.scrollToPosition(dates.size - 1)
            }

            // The arrival of the history ends the pause that selectDate started. Polling restarts,
            // with the first read after 1 s.
            val temperatures = BraceletParser.parseTemperatureSeries(characteristic.value)
            if (temperatures != null) {
                mLineChart.showHistoryData(temperatures)
                val saveDevice = saveDevice
                if (saveDevice != null) {
                    startPolling(true, saveDevice.deviceMac)
                }
            }
        }
    }

    private fun setupToolbar() {
        mToolBarTitleView.setOnRightClickListener(object : ToolbarTitleView.OnRightClickListener {
            override fun onRightClick() {
                AddDeviceActivity.Launcher.start(this@DeviceFragment, saveDevice, 1)
            }
        })
        mImgSetting.setOnClickListener(this)
        mImgContact.setOnClickListener(this)
        mTvConnectState.setOnClickListener(this)
        mLineChart.initLineChartView()
        // All stored devices are loaded but only the first one is kept. An empty store shows the
        // empty layout instead.
        val savePage = SaveDeviceRepository.getInstance().loadAll()
        if (savePage.isEmpty()) {
            setViewsVisible(true)
        } else {
            saveDevice = savePage[0]
        }
    }

    private fun setupDateList() {
        mDateRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        mDateRecyclerView.adapter = dateAdapter
        mDateRecyclerView.enableSnapping(true)
        dateAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                selectDate(position)
            }
        })
        // Seeds the strip by running a fixed packet through the same parser that handles device
        // replies, so the list has entries before any device answers.
        val allDateList = BraceletParser.parseCalendarList(byteArrayOf(0x11, 0))
        if (allDateList != null) {
            dateAdapter.setDates(allDateList)
            val size = allDateList.size - 1
            mDateRecyclerView.scrollToPosition(size)
        }
    }

    /**
     * Needs a device. An item whose isRepeating() is false gets a toast, and polling resumes.
     * Otherwise only that item is enabled and polling stops. History is then requested by
     * item.count, and polling stays off until the series is parsed.
     */
    private fun selectDate(position: Int) {
        saveDevice ?: return
        val item = dateAdapter.getItem(position)
        if (!item.isRepeating()) {
            showToast(getString(R.string.toast_no_data))
            startPolling(true, saveDevice!!.deviceMac)
            return
        }
        val list = dateAdapter.dateList
        for (i in list.indices) {
            val calendarEntity = list[i]
            calendarEntity.setEnabled(calendarEntity == item)
        }
        dateAdapter.notifyDataSetChanged()
        startPolling(false, saveDevice!!.deviceMac)
        val cmd = BleCommands.historyDataCommand(item.count)
        writeData(cmd, saveDevice!!.deviceMac)
    }

    /**
     * Only one polling loop ever runs: every pending callback on this handler is removed before
     * scheduling. The first read happens after 1000 ms, then every 10000 ms. The loop keeps
     * rescheduling itself even while disconnected, and stops when this is called with false or
     * the view is destroyed.
     */
    private fun startPolling(isRun: Boolean, deviceMac: String) {
        if (isRun) {
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(object : Runnable {
                override fun run() {
                    val state = queryConnectState()
                    if (state == true) {
                        writeData(BleCommands.readTemperatureCommand(), deviceMac)
                    } else {
                        showDisconnectedState()
                    }
                    // This reschedules unconditionally, so polling continues until
                    // startPolling(false), another startPolling(true) or onDestroyView clears the
                    // handler.
                    handler.postDelayed(this, 10000)
                }
            }, 1000)
        } else {
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * true hides the device views and shows mTvEmpty; false does the reverse.
     */
    private fun setViewsVisible(isEditMode: Boolean) {
        viewGroup.forEach {
            it.setViewVisible(!isEditMode)
        }
        mTvEmpty.setViewVisible(isEditMode)
    }

    // Replaces the chart library's static job pools with fresh ones
    private fun resetJobPools() {
        // Reflection on the static field named pool. set(null, ...) works only on a static field,
        // and getDeclaredField throws NoSuchFieldException if the name doesn't match. Each new
        // pool has capacity 2.
        val movePool = MoveViewJob::class.java.getDeclaredField("pool")
        movePool.isAccessible = true
        movePool.set(null, ObjectPool.create(2, MoveViewJob(null, 0f, 0f, null, null)))
        val zoomPool = ZoomJob::class.java.getDeclaredField("pool")
        zoomPool.isAccessible = true
        zoomPool.set(null, ObjectPool.create(2, ZoomJob(null, 0f, 0f, 0f, 0f, null, null, null)))
    }

    /**
     * A positive click drops the connection for the current device. It then opens
     * AddDeviceActivity with no device, and the result returns as request code 1.
     */
    private fun showResetDialog() {
        resetDialog.setFunctions(FunctionRegistry().addParamFunction(object :
            FunctionRegistry.ParamFunction<Boolean>("DIALOG_CLICK_RESULT") {
            override fun invoke(result: Boolean) {
                if (result) {
                    try {
                        functions?.callParamFunction(
                            "FUNCTION_CONNECT_DEVICE",
                            BooleanStringHolder(false, saveDevice!!.deviceMac)
                        )
                    } catch (e: FunctionException) {
                        e.printStackTrace()
                    }
                    AddDeviceActivity.Launcher.start(this@DeviceFragment, null, 1)
                }
            }
        }))
        resetDialog.show(childFragmentManager, "reSetDialog")
    }

    /**
     * One decimal place, for example 36.84 shows as 36.8.
     */
    private val decimalFormat = DecimalFormat("0.0")
}
