package com.dallarex.bracelet.activity.other

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import app.util.BleCommands
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseBLEActivity
import com.dallarex.bracelet.entity.db.SaveDevice
import kotlinx.android.synthetic.main.activity_modify_id.*

/**
 * modify company id, major id, minor id
 */
class ModifyIdActivity : BaseBLEActivity() {

    private lateinit var saveDevice: SaveDevice

    companion object {
        fun start(context: Context, saveDevice: SaveDevice) {
            val starter = Intent(context, ModifyIdActivity::class.java)
            starter.putExtra("saveDevice", saveDevice)
            context.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_id)
        // Without a "saveDevice" extra, the button gets no listener and saveDevice stays
        // unassigned.
        intent.getParcelableExtra<SaveDevice>("saveDevice")?.let {
            saveDevice = it
            mBtnModify.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A blank or non-numeric field makes parseInt throw. Nothing is written then,
                    // and a toast asks for the ids.
                    try {
                        val companyId = Integer.parseInt(mEditCompanyID.text.toString())
                        val majorId = Integer.parseInt(mEditMajorID.text.toString())
                        val minorId = Integer.parseInt(mEditMinorID.text.toString())
                        writeData(BleCommands.buildIdCommand(companyId, majorId, minorId), saveDevice.deviceMac)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showToast(getString(R.string.toast_input_id2))
                    }
                }
            })
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Replies from other devices are ignored. The screen closes only when the first two bytes
        // of the reply are 0x60 and 0x01.
        if (TextUtils.equals(
                        gatt.device.address, saveDevice.deviceMac)) {
            val value = characteristic.value
            if (value[0] == 0x60.toByte()
                    && value[1] == 0x01.toByte()) {
                showToast("成功")
                finish()
            }
        }
    }
}
