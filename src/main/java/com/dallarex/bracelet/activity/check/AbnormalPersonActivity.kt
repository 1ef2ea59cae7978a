/*
 * Lists bracelet records, read either from a bracelet over BLE or from the local database, and
 * exports them as spreadsheets for sharing. With a SaveDevice extra, onServiceReady sends readAll
 * and the count reply sizes the progress bar. After that, requestNextPage and
 * onCharacteristicChanged take turns: each chunk's list replies gather in devices until a device
 * count reply passes them to showDevices. Without the extra, pages come from the repository
 * through showDevices and the adapter's load-more callback, and rows can be deleted. Exports run
 * in Observable chains that pass the file path to savePathDialog, whose confirm calls shareFile,
 * and cancelling the loading dialog disposes the chain.
 */
package com.dallarex.bracelet.activity.check

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.repository.BraceletDeviceRepository
import app.repository.PersonRepository
import app.util.BleCommands
import app.util.BraceletParser
import app.util.ExcelExporter
import app.bridge.function.FunctionRegistry
import app.retry.SchedulerUtils
import app.util.setViewVisible
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseBLEActivity
import com.dallarex.bracelet.adapter.DeviceAdapter
import com.dallarex.bracelet.entity.db.BraceletDevice
import com.dallarex.bracelet.entity.db.SaveDevice
import com.dallarex.bracelet.view.ToolbarTitleView
import com.dallarex.bracelet.view.dialog.ActionSheetDialog
import com.dallarex.bracelet.view.dialog.AlertDialogFragment
import com.dallarex.bracelet.view.dialog.LoadingDialog
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.android.synthetic.main.activity_abnormal_person.*
import java.io.File
import java.util.Calendar
import kotlin.math.ceil

/**
 * Overrides onServiceReady and onCharacteristicChanged from BaseBLEActivity and sends commands
 * with its writeData, addressed by the bracelet's MAC.
 */
class AbnormalPersonActivity : BaseBLEActivity() {
    /**
     * Null selects database mode. It is set from the "saveDevice" extra that startWithDevice puts
     * in, and its deviceMac addresses every BLE write and filters replies.
     */
    private var saveDevice: SaveDevice? = null
    private lateinit var adapter: DeviceAdapter
    /**
     * Index of the next page. In BLE mode it is the chunk to request and the progress value; in
     * database mode it is the page passed to loadPage. showDevices advances it.
     */
    private var pageNum: Int = 0
    /**
     * Records per BLE chunk and per database page; a page shorter than this ends loading.
     */
    private val pageSize: Int = 60
    /**
     * Collects the records of the chunk being read; requestNextPage clears it before each request.
     */
    private val devices = ArrayList<BraceletDevice>()
    /**
     * Record count from the bracelet's count reply, used to size the last chunk.
     */
    private var totalCount: Int = 0
    /**
     * Lazy, so each dialog is built once and reused, with its callbacks set again right before
     * every show.
     */
    private val deleteDialog by lazy {
        AlertDialogFragment.newInstance(true, getString(R.string.dialog_delete_all_record), getString(R.string.delete), getString(R.string.cancel))
    }

    private val savePathDialog by lazy {
        AlertDialogFragment.newInstance(true, String.format(getString(R.string.tv_save_path, packageName)), getString(R.string.share), getString(R.string.cancel))
    }

    private val loadingDialog by lazy {
        LoadingDialog.newInstance(getString(R.string.tv_output_record))
    }

    private val swipeMenuCreator = SwipeMenuCreator { _, rightMenu, _ ->
        val width = resources.getDimensionPixelSize(R.dimen.swipeRight_width)
        // A height of -1 is the layout match-parent value, so the delete item fills the row
        // height; the width comes from a dimension resource.
        val deleteItem = SwipeMenuItem(mContext)
            .setBackgroundColor(ContextCompat.getColor(this@AbnormalPersonActivity, R.color.red_blank))
            .setTextColor(ContextCompat.getColor(this@AbnormalPersonActivity, R.color.selector_color_ffffff))
            .setText(getString(R.string.delete))
            .setHeight(-1)
            .setWidth(width)
            .setTextSize(16)
        rightMenu.addMenuItem(deleteItem)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_abnormal_person)
        initView()
    }

    private fun initView() {
        mToolBarTitleView.setOnLeftClickListener(object : ToolbarTitleView.OnLeftClickListener {
            override fun onLeftClick() {
                finish()
            }
        })
        // Null when the screen was opened with start(), which selects the database branch below.
        saveDevice = intent.getParcelableExtra("saveDevice")
        if (saveDevice != null) {
            // Records are read from the given bracelet over BLE and can only be shared once fully loaded
            mToolBarTitleView.setTitle(getString(R.string.check_person_look))
            mToolBarTitleView.getRightImageView().setImageResource(R.drawable.icon_upload_white)
            mToolBarTitleView.setOnRightClickListener(object : ToolbarTitleView.OnRightClickListener {
                override fun onRightClick() {
                    // Progress equals max only after requestNextPage runs once the last chunk is
                    // shown. For example, 130 records give max 3, and progress reaches 3 after
                    // chunks 0, 1 and 2.
                    if (mProgressBar.progress == mProgressBar.max) {
                        shareRecords()
                    } else {
                        showToast(getString(R.string.toast_share_wait))
                    }
                }
            })
            adapter = DeviceAdapter(R.layout.item_device, false, true)
        } else {
            // Records are paged from the local database and can be deleted by swiping
            mToolBarTitleView.setOnRightClickListener(object : ToolbarTitleView.OnRightClickListener {
                override fun onRightClick() {
                    showActionSheet()
                }
            })
            mToolBarTitleView.getRightImageView().setImageResource(R.drawable.icon_action_sheet)
            adapter = DeviceAdapter(R.layout.item_device, false, false)
            adapter.loadMoreModule?.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore() {
                    // The next page starts after the rows shown, so rows deleted by swiping shift nothing.
                    val nextDevices = BraceletDeviceRepository.getInstance().queryBuilder()
                        .offset(adapter.data.size).limit(pageSize).list()
                    showDevices(nextDevices)
                }
            })
            mRecyclerView.setSwipeMenuCreator(swipeMenuCreator)
            // Removing the row from both the database and the adapter keeps adapter.data.size
            // equal to the number of database rows before the next unseen one.
            mRecyclerView.setOnItemMenuClickListener { menuBridge, adapterPosition ->
                menuBridge.closeMenu()
                val device = adapter.getItem(adapterPosition)
                BraceletDeviceRepository.getInstance().delete(device)
                adapter.removeAt(adapterPosition)
            }
        }
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.setHasFixedSize(true)
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(mContext, R.drawable.shape_divier)
        if (drawable != null) {
            itemDecoration.setDrawable(drawable)
        }
        mRecyclerView.addItemDecoration(itemDecoration)
        adapter.loadMoreModule?.isAutoLoadMore = true
        // With this false, a first page that doesn't fill the screen won't trigger the load-more
        // callback.
        adapter.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false
        mRecyclerView.adapter = adapter
    }

    // Asks the bracelet for the next chunk of records; the last chunk holds only the remainder
    private fun requestNextPage() {
        devices.clear()
        // Past the last index the bar is hidden and nothing is sent.
        if (pageNum > mProgressBar.max) {
            mProgressBar.setViewVisible(false)
            return
        }
        mProgressBar.progress = pageNum
        // With totalCount 130 and max 3, pageNum 0 reads offset 0 and count 60, pageNum 1 reads
        // offset 60 and count 60, and pageNum 2 reads offset 120 and the remaining 10.
        if (pageNum < mProgressBar.max - 1) {
            val bytes = BleCommands.readChunk(pageNum * pageSize, pageSize)
            writeData(bytes, saveDevice!!.deviceMac)
        } else if (pageNum == mProgressBar.max - 1) {
            val bytes = BleCommands.readChunk(pageNum * pageSize, totalCount - pageNum * pageSize)
            writeData(bytes, saveDevice!!.deviceMac)
        } else {
            // Reached when pageNum equals max, either after every chunk is shown or at once when
            // the count is 0, which gives max 0.
            adapter.loadMoreModule?.loadMoreComplete()
        }
    }

    /**
     * Exports the rows now in the adapter, so sharing after a full BLE read writes every record
     * that was read.
     */
    private fun shareRecords() {
        val disposable = Observable.create<String> { emitter ->
            val path = ExcelExporter.exportDevices(this, adapter.data)
            // An empty path is raised as an error, so the error callback shows the failure toast
            // and closes the loading dialog.
            if (TextUtils.isEmpty(path)) {
                throw Exception("path is null")
            } else {
                emitter.onNext(path)
                emitter.onComplete()
            }
        }.compose(SchedulerUtils.applySchedulers()).subscribe({ showSavePathDialog(it) }, {
            showToast(getString(R.string.toast_output_fail))
            loadingDialog.dismissAllowingStateLoss()
        }, { loadingDialog.dismissAllowingStateLoss() })
        // The loading dialog's cancel callback disposes this subscription, so a late result no
        // longer reaches the callbacks above.
        loadingDialog.setFunctions(FunctionRegistry().apply { addVoidFunction(ShareLoadingCallback(disposable, "CANCEL_LOADING_DIALOG_CALLBACK")) })
        loadingDialog.show(supportFragmentManager, "loadingDialog")
    }

    /**
     * Registered on the loading dialog; invoking it disposes the share export's subscription.
     */
    class ShareLoadingCallback(private val disposable: Disposable, name: String) : FunctionRegistry.VoidFunction(name) {
        override fun invoke() {
            disposable.dispose()
        }
    }

    /**
     * On confirm, every record is deleted from the database and the list is cleared. The dialog
     * reports its choice as a Boolean through DIALOG_CLICK_RESULT.
     */
    private fun confirmDelete() {
        deleteDialog.setFunctions(FunctionRegistry().apply {
            addParamFunction(object : FunctionRegistry.ParamFunction<Boolean>("DIALOG_CLICK_RESULT") {
                override fun invoke(confirmed: Boolean) {
                    if (confirmed) {
                        BraceletDeviceRepository.getInstance().deleteAll()
                        adapter.clearData()
                    }
                }
            })
        })
        deleteDialog.show(supportFragmentManager, "deleteDialog")
    }

    /**
     * Reached only in database mode, from the toolbar's right button.
     */
    private fun showActionSheet() {
        val dialog = ActionSheetDialog(this)
        dialog.buildDialog()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.addItem(getString(R.string.delete_all_), ActionSheetDialog.SheetItemColor.Blue, object : ActionSheetDialog.OnSheetItemClickListener {
            override fun onItemClick(position: Int) {
                confirmDelete()
            }
        })
        dialog.addItem(getString(R.string.export_all), ActionSheetDialog.SheetItemColor.Blue, object : ActionSheetDialog.OnSheetItemClickListener {
            override fun onItemClick(position: Int) {
                exportRecords(true)
            }
        })
        dialog.addItem(getString(R.string.export_today), ActionSheetDialog.SheetItemColor.Blue, object : ActionSheetDialog.OnSheetItemClickListener {
            override fun onItemClick(position: Int) {
                exportRecords(false)
            }
        })
        dialog.show()
    }

    /**
     * The file is already written at path; sharing starts only if the user confirms.
     */
    private fun showSavePathDialog(path: String) {
        savePathDialog.setFunctions(FunctionRegistry().apply {
            addParamFunction(object : FunctionRegistry.ParamFunction<Boolean>("DIALOG_CLICK_RESULT") {
                override fun invoke(confirmed: Boolean) {
                    if (confirmed) {
                        shareFile(path)
                    }
                }
            })
        })
        savePathDialog.show(supportFragmentManager, "savePathDialog")
    }

    /**
     * In database mode the first page loads here. With a bracelet, readAll is sent, and its count
     * reply, handled in onCharacteristicChanged, starts the chunked reads.
     */
    override fun onServiceReady() {
        if (saveDevice == null) {
            val nextDevices = BraceletDeviceRepository.getInstance().loadPage(pageNum, pageSize)
            showDevices(nextDevices)
        } else {
            writeData(BleCommands.readAll(), saveDevice!!.deviceMac)
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // In database mode this is null, which matches no device address, so notifications are
        // ignored.
        val deviceMac = saveDevice?.deviceMac
        if (TextUtils.equals(deviceMac, gatt.device.address)) {
            // A reply is tried as a record count, then as a record list, then as a device count.
            // The first non-null parse is handled and the rest are skipped.
            val count = BraceletParser.parseRecordCount(characteristic.value)
            if (count != null) {
                // The progress bar counts chunks of pageSize records
                totalCount = count
                // For example, 130 records give ceil(130 / 60.0) = 3 chunks, and 0 records give 0.
                mProgressBar.max = ceil(count / pageSize.toDouble()).toInt()
                mProgressBar.setViewVisible(true)
                requestNextPage()
                return
            }
            val deviceList = BraceletParser.parseDeviceList(characteristic.value)
            if (deviceList != null) {
                // List replies only accumulate; the chunk is shown when the device count reply
                // arrives.
                devices += deviceList
                return
            }
            val deviceCount = BraceletParser.parseDeviceCount(characteristic.value)
            if (deviceCount != null) {
                // Shows the gathered chunk, then requests the next one, which clears devices
                // again.
                showDevices(devices)
                requestNextPage()
            }
        }
    }

    private fun showDevices(devices: List<BraceletDevice>) {
        // Load-more is switched on for every page, then ended or completed below according to the
        // page size.
        adapter.loadMoreModule?.isEnableLoadMore = true
        val filledDevices = PersonRepository.getInstance().fillDeviceNames(devices)
        adapter.addData(filledDevices)
        // Measured on the incoming page, not the adapter: a full page of 60 keeps loading, and 59
        // or fewer ends it. The empty view appears only if the list ends with no rows.
        if (devices.size < pageSize) {
            adapter.loadMoreModule?.loadMoreEnd(true)
            updateEmptyState(adapter.itemCount == 0)
        } else {
            adapter.loadMoreModule?.loadMoreComplete()
        }
        // pageNum is advanced on every page. It is the BLE chunk index; the database pages after
        // the first start at the rows shown.
        pageNum++
    }

    private fun updateEmptyState(isEmpty: Boolean) {
        mTvEmpty.setViewVisible(isEmpty)
        mRecyclerView.setViewVisible(!isEmpty)
    }

    /**
     * isAll selects every stored record; otherwise the records found for today's date are used.
     * The query and the export both run inside the Observable when it is subscribed.
     */
    private fun exportRecords(isAll: Boolean) {
        val disposable = Observable.create<String> { emitter ->
            val devices = if (isAll) {
                BraceletDeviceRepository.getInstance().loadAll()
            } else {
                // Records since midnight today
                val date = Calendar.getInstance()
                // Clears the time fields in the default time zone, so 14:35:20.500 becomes
                // 00:00:00.000 of the same day.
                date.set(Calendar.HOUR_OF_DAY, 0)
                date.set(Calendar.MINUTE, 0)
                date.set(Calendar.SECOND, 0)
                date.set(Calendar.MILLISECOND, 0)
                BraceletDeviceRepository.getInstance().findByDate(date)
            }
            val path = ExcelExporter.exportDevices(this, devices)
            // Empty paths are handled as in shareRecords.
            if (TextUtils.isEmpty(path)) {
                throw Exception("path is null")
            } else {
                emitter.onNext(path)
                emitter.onComplete()
            }
        }.compose(SchedulerUtils.applySchedulers()).subscribe({ showSavePathDialog(it) }, {
            (it as java.lang.Throwable).printStackTrace()
            showToast(getString(R.string.toast_output_fail))
            loadingDialog.dismissAllowingStateLoss()
        }, {
            loadingDialog.dismissAllowingStateLoss()
        })
        loadingDialog.setFunctions(FunctionRegistry().apply { addVoidFunction(ExportLoadingCallback(disposable, "CANCEL_LOADING_DIALOG_CALLBACK")) })
        loadingDialog.show(supportFragmentManager, "loadingDialog")
    }

    /**
     * Same role as ShareLoadingCallback, but for the export subscription.
     */
    class ExportLoadingCallback(private val disposable: Disposable, name: String) : FunctionRegistry.VoidFunction(name) {
        override fun invoke() {
            disposable.dispose()
        }
    }

    private fun shareFile(path: String) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, "$packageName.fileProvider", File(path))
        } else {
            Uri.parse("file://$path")
        }
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, uri)
            type = "application/vnd.ms-excel"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Lets the app picked in the chooser read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share_excel)))
    }

    companion object {
        /**
         * Opens the screen in database mode.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, AbnormalPersonActivity::class.java))
        }

        /**
         * Opens the screen in BLE mode for saveDevice. The extra key must match the one read in
         * initView.
         */
        fun startWithDevice(context: Context, saveDevice: SaveDevice) {
            val intent = Intent(context, AbnormalPersonActivity::class.java)
            intent.putExtra("saveDevice", saveDevice)
            context.startActivity(intent)
        }
    }
}
