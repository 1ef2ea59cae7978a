/*
 * Shows a bracelet's white list and lets the user delete entries by swiping, or open screens to
 * add or edit them. A query is written when the service is ready and again on every resume, so the
 * list is reloaded after returning from those screens. A list reply is mapped to people through
 * PersonRepository and replaces the adapter's data. A swipe delete queues the row in
 * pendingDeletes and writes a remove command. Each status reply then takes the oldest queued row,
 * which is dropped from the list if the bracelet reports success.
 */
package com.dallarex.bracelet.activity.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.model.NamedValue
import app.repository.PersonRepository
import app.util.BleCommands
import app.util.BraceletParser
import app.util.setViewVisible
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseBLEActivity
import com.dallarex.bracelet.adapter.WhiteListAdapter
import com.dallarex.bracelet.entity.db.SaveDevice
import com.dallarex.bracelet.view.ToolbarTitleView
import com.dallarex.bracelet.view.dialog.ActionSheetDialog
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenu
import com.yanzhenjie.recyclerview.SwipeMenuBridge
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import kotlinx.android.synthetic.main.activity_white_list.*

/**
 * Match white list activity
 */
class WhiteListActivity : BaseBLEActivity() {
    private lateinit var saveDevice: SaveDevice
    // Rows are NamedValue items; a row's value is what the remove command is sent with.
    private val whiteListAdapter by lazy {
        WhiteListAdapter(R.layout.swipe_item_edit, false)
    }
    // Rows whose delete command awaits a reply, oldest first. The bracelet answers in turn, so
    // each reply belongs to the oldest one.
    private val pendingDeletes = ArrayList<NamedValue>()
    // Gives each row one right-side delete button, 80dp wide and full row height, red with white
    // 16sp text; no left menu is added.
    private val swipeMenuCreator = object : SwipeMenuCreator {
        override fun onCreateMenu(menu: SwipeMenu, rightMenu: SwipeMenu, position: Int) {
            val width = resources.getDimensionPixelSize(R.dimen.dp_80)
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            rightMenu.addMenuItem(
                    SwipeMenuItem(mContext).setBackgroundColor(
                            ContextCompat.getColor(this@WhiteListActivity,
                                    R.color.color_e71b1b)).setText(getString(R.string.swipe_delete)).setHeight(height).setWidth(width).setTextSize(
                            16).setTextColor(
                            ContextCompat.getColor(this@WhiteListActivity, R.color.white)))
        }
    }

    override fun onServiceReady() {
        writeData(BleCommands.queryWhiteList(), saveDevice.deviceMac)
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val deviceAddress = gatt.device.address
        // Replies from other connected bracelets also arrive here and are ignored.
        if (!TextUtils.equals(deviceAddress, saveDevice.deviceMac)) return
        // A non-null list means this is a white-list reply; its values are looked up as majors
        // within the device's company.
        val majors = BraceletParser.parseWhiteList(characteristic.value)
        if (majors != null) {
            val newData = PersonRepository.getInstance().findMajors(saveDevice.companyID, majors)
            // Replaces the whole list, so a second query reply, from onServiceReady and onResume
            // both firing, just shows the same rows again.
            whiteListAdapter.setNewData(newData)
            updateEmptyView()
            return
        }
        // A status reply is treated as the result of the oldest delete request still waiting.
        val deleted = BraceletParser.parseRemoveWhiteListResult(characteristic.value)
        if (deleted != null) {
            // The row is dequeued on failure too, so the next reply pairs with the next request.
            // Deleting A then B, replies true then false remove A and keep B. With nothing queued
            // this is null, and only the toast shows.
            val item = pendingDeletes.removeFirstOrNull()
            if (deleted) {
                // Removing by item rather than position stays correct after earlier deletes or a
                // refresh have shifted the rows.
                item?.let { whiteListAdapter.remove(it) }
                updateEmptyView()
                showToast(getString(R.string.toast_delete_success))
            } else showToast(getString(R.string.toast_delete_fail))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_white_list)
        // Without the extra, setup is skipped.
        saveDevice = intent.getParcelableExtra("saveDevice") ?: return
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        mToolBarTitleView.setOnLeftClickListener(object : ToolbarTitleView.OnLeftClickListener {
            override fun onLeftClick() {
                finish()
            }
        })
        mToolBarTitleView.setOnRightClickListener(object : ToolbarTitleView.OnRightClickListener {
            override fun onRightClick() {
                showActionSheet()
            }
        })
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.setHasFixedSize(true)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(mContext, R.drawable.shape_divider)?.let {
            dividerItemDecoration.setDrawable(it)
        }
        mRecyclerView.addItemDecoration(dividerItemDecoration)
        mRecyclerView.setSwipeMenuCreator(swipeMenuCreator)
        mRecyclerView.setOnItemMenuClickListener(object : OnItemMenuClickListener {
            override fun onItemClick(menuBridge: SwipeMenuBridge, position: Int) {
                menuBridge.closeMenu()
                // The row is taken by its position at click time and queued before the write, so
                // the reply always finds it waiting.
                val item = whiteListAdapter.getItem(position)
                pendingDeletes.add(item)
                writeData(BleCommands.removeWhiteList(item.value), saveDevice.deviceMac)
            }
        })
        mRecyclerView.adapter = whiteListAdapter
    }

    // Shows the empty label in place of the list when no rows remain, after a reload or the last
    // delete.
    private fun updateEmptyView() {
        val empty = whiteListAdapter.data.isEmpty()
        mTvEmpty.setViewVisible(empty)
        mRecyclerView.setViewVisible(!empty)
    }

    // Both choices open another screen for the same device; the list is reloaded by onResume when
    // the user returns.
    private fun showActionSheet() {
        ActionSheetDialog(this).apply {
            buildDialog()
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            addItem(getString(R.string.white_list_add), ActionSheetDialog.SheetItemColor.Blue, object : ActionSheetDialog.OnSheetItemClickListener {
                override fun onItemClick(which: Int) {
                    AddWhiteListActivity.start(this@WhiteListActivity, saveDevice)
                }
            })
            addItem(getString(R.string.white_list_edit), ActionSheetDialog.SheetItemColor.Blue, object : ActionSheetDialog.OnSheetItemClickListener {
                override fun onItemClick(which: Int) {
                    EditWhiteListActivity.start(this@WhiteListActivity, saveDevice)
                }
            })
        }.show()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, picking up changes made in the add or edit screens.
        writeData(BleCommands.queryWhiteList(), saveDevice.deviceMac)
    }

    companion object WhiteListStarter {
        /**
         * Stores the device under "saveDevice", the key onCreate reads.
         */
        fun start(context: Context, saveDevice: SaveDevice) {
            context.startActivity(Intent(context, WhiteListActivity::class.java).apply {
                putExtra("saveDevice", saveDevice)
            })
        }
    }
}
