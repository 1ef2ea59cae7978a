/*
 * Lets the user check entries loaded for the saved bracelet's company and sends the checked values
 * to that bracelet as one white-list command over BLE. The activity needs a SaveDevice extra, and
 * onCreate sets up the views only when it is present, so initViews and the reply handler rely on
 * mSaveDevice being assigned. The right toolbar button gathers the checked rows and writes the
 * command. onCharacteristicChanged parses the bracelet's reply, then either reports success and
 * closes or reports failure and stays open.
 */
package com.dallarex.bracelet.activity.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.CheckBox

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import app.repository.PersonRepository
import app.util.BraceletParser
import app.util.BleCommands
import app.util.setViewVisible

import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseBLEActivity
import com.dallarex.bracelet.adapter.WhiteListAdapter
import com.dallarex.bracelet.entity.db.SaveDevice
import com.dallarex.bracelet.view.ToolbarTitleView

import kotlinx.android.synthetic.main.activity_add_white_list.*

class AddWhiteListActivity : BaseBLEActivity() {
    private lateinit var mSaveDevice: SaveDevice
    // Lazy, so it is first built when initViews attaches it to the RecyclerView.
    private val mWhiteListAdapter: WhiteListAdapter by lazy { WhiteListAdapter(R.layout.item_adapter_white_list, true) }
    companion object Launcher{
        fun start(context: Context, saveDevice: SaveDevice) {
            val intent = Intent(context, AddWhiteListActivity::class.java)
            intent.putExtra("saveDevice", saveDevice)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_white_list)
        // Without this extra, no views are wired and no data is loaded.
        val deviceExtra = intent.getParcelableExtra<SaveDevice>("saveDevice")
        if (deviceExtra != null) {
            this.mSaveDevice = deviceExtra
            initViews()
        }

    }

    private fun initViews() {
        mToolBarTitleView.setOnLeftClickListener { finish() }
        mToolBarTitleView.setOnRightClickListener{
            val whiteLists = mutableListOf<Int>()
            // Collects the value of each checked row in adapter order; checking rows with values 3
            // and 7 gives [3, 7].
            mWhiteListAdapter.data.filter { it.isChecked }.forEach { whiteLists.add(it.value) }
            if (whiteLists.isEmpty()){
                showToast(getString(R.string.toast_submit_after_check))
            }else{
                // The command is addressed only to this bracelet's MAC, and the screen stays open
                // until a reply arrives.
                writeData(BleCommands.whiteListCommand(whiteLists), mSaveDevice.deviceMac)
            }
        }
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.setHasFixedSize(true)
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(mContext, R.drawable.shape_divider_item_decoration)?.let { itemDecoration.setDrawable(it) }
        mRecyclerView.addItemDecoration(itemDecoration)
        mRecyclerView.adapter = mWhiteListAdapter
        mWhiteListAdapter.addData(PersonRepository.getInstance().findMajorsByCompany(mSaveDevice.companyID))
        // Only CheckBox clicks update the model, copying the box's state onto the item at that
        // position so the submit filter sees it.
        mWhiteListAdapter.setOnItemChildClickListener { _, view, position ->
            if (view is CheckBox) mWhiteListAdapter.getItem(position).isChecked = view.isChecked
        }
        // When no entries exist, the list is hidden and the empty text is shown; tapping it opens
        // EditWhiteListActivity for the same device and closes this screen.
        val hasNotData = mWhiteListAdapter.data.isEmpty()
        mRecyclerView.setViewVisible(!hasNotData)
        mTvEmpty.setViewVisible(hasNotData)
        mTvEmpty.setOnClickListener {
            EditWhiteListActivity.start(this, mSaveDevice)
            finish()
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Replies can arrive from any connected device, so only replies from this
        // bracelet's MAC are handled.
        if (TextUtils.equals(gatt.device.address,mSaveDevice.deviceMac)){
            // A null result is ignored without any toast.
            val added = BraceletParser.parseAddWhiteListResult(characteristic.value)
            if (added!=null){
                if (added){
                    showToast(getString(R.string.toast_add_success))
                    finish()
                }else{
                    showToast(getString(R.string.toast_add_fail))
                }

            }
        }
    }
}
