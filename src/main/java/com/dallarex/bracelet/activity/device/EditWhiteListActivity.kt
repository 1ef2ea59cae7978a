/*
 * Adds one ID to a bracelet's white list. onCreate takes the SaveDevice extra and wires the
 * toolbar. The right button parses the typed text as an Int and sends a one-element white-list
 * command to the device's MAC. The acknowledgement arrives in onCharacteristicChanged: success
 * shows a toast and closes the screen, while failure shows a toast and keeps the screen open for
 * another try.
 */
package com.dallarex.bracelet.activity.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseBLEActivity
import com.dallarex.bracelet.entity.db.SaveDevice
import com.dallarex.bracelet.view.ToolbarTitleView
import app.util.BraceletParser
import app.util.BleCommands
import kotlinx.android.synthetic.main.activity_edit_white_list.*

/**
 * 功能描述：编辑白名单页面
 */
class EditWhiteListActivity : BaseBLEActivity() {

    companion object {

        /**
         * 启动器
         */
        fun start(context: Context, saveDevice: SaveDevice) {
            val intent = Intent(context, EditWhiteListActivity::class.java)
            intent.putExtra("saveDevice", saveDevice)
            context.startActivity(intent)
        }
    }

    // Assigned only when the intent carries the "saveDevice" extra. The toolbar listeners are
    // wired in the same branch.
    private lateinit var saveDevice: SaveDevice

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Only replies from this device's MAC are handled.
        if (TextUtils.equals(gatt.device.address, saveDevice.deviceMac)) {
            // A null parse result means the packet was not a white-list acknowledgement and is
            // ignored.
            BraceletParser.parseAddWhiteListResult(characteristic.value)?.apply {
                if (this) {
                    showToast(getString(R.string.toast_add_success))
                    finish()
                } else {
                    showToast(getString(R.string.toast_add_fail))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_white_list)

        intent.getParcelableExtra<SaveDevice>("saveDevice")?.let {
            saveDevice = it

            // 返回关闭
            mToolBarTitleView.setOnLeftClickListener(object : ToolbarTitleView.OnLeftClickListener {
                override fun onLeftClick() = finish()
            })

            mToolBarTitleView.setOnRightClickListener(object : ToolbarTitleView.OnRightClickListener {
                override fun onRightClick() {
                    val idStr = mEditWhiteId.text.toString()
                    // Empty input shows a hint and sends no command.
                    if (TextUtils.isEmpty(idStr)) {
                        showToast(getString(R.string.toast_input_id2))
                        return
                    }

                    val whiteId = idStr.toInt()
                    // The command always carries a single ID: typing "15" sends listOf(15).
                    writeData(BleCommands.whiteListCommand(listOf(whiteId)), saveDevice.deviceMac)
                }
            })
        }
    }
}
