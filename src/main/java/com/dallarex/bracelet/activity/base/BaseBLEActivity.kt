/*
 * Binds to BluetoothLeService when the activity is created and receives its GATT callbacks as the
 * service listener. When binding completes, the service is stored, this activity is registered as
 * listener and onServiceReady is called for subclasses. Connect, disconnect and write calls go to
 * the service and are skipped while it is null. On a GATT disconnect or a failed write, a lazily
 * built reconnect dialog appears only if getReconnectTarget returns a class. Confirming it opens
 * that activity and finishes this one.
 */
package com.dallarex.bracelet.activity.base

import android.bluetooth.BluetoothGatt
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import app.ble.callback.GattCallback
import app.bridge.function.FunctionRegistry
import com.dallarex.ble.common.ble.BluetoothLeService
import com.dallarex.bracelet.R
import com.dallarex.bracelet.view.dialog.AlertDialogFragment

abstract class BaseBLEActivity : BaseActivity(), GattCallback {

    /**
     * Null until binding completes, and again after the service disconnects.
     */
    var bleService: BluetoothLeService? = null

    private val serviceConnection = BleServiceConnection()

    private inner class BleServiceConnection : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The cast expects the binder to be BluetoothLeService.LocalBinder.
            bleService = (service as BluetoothLeService.LocalBinder).service
            //开始监听服务
            bleService?.setListener(this@BaseBLEActivity)
            //成功绑定服务，完成准备
            onServiceReady()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            bleService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Intent(this, BluetoothLeService::class.java).also { intent ->
            //绑定蓝牙服务
            bindService(intent, serviceConnection, BIND_AUTO_CREATE)
            // Starting the service as well as binding it keeps it running after unbindService in
            // onDestroy, until it is stopped.
            startService(intent)
        }
    }

    override fun onDestroy() {
        unbindService(serviceConnection)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The listener is set only while resumed. onServiceConnected also sets it, which covers a
        // bind that completes after onResume.
        bleService?.setListener(null)
    }

    override fun onResume() {
        super.onResume()
        bleService?.setListener(this@BaseBLEActivity)
    }

    open fun onServiceReady() {
        //ignore ...
    }

    open fun connectDevice(deviceMac: String) {
        bleService?.connect(deviceMac)
    }

    fun disconnectDevice(deviceMac: String) {
        bleService?.disconnect(deviceMac)
    }

    /**
     * 配置重连的界面类
     */
    open fun getReconnectTarget(): Class<*>? = null

    /**
     * Built once and reused, so every disconnect or failed write shows the same dialog instance.
     */
    private val disconnectDialogLazy: Lazy<AlertDialogFragment> = lazy {
        val fragment = AlertDialogFragment.newInstance(false,
                getString(R.string.dialog_reconnect_device), getString(R.string.ble_reconnect), null)
        fragment.setFunctions(FunctionRegistry().also {
            it.addParamFunction(object : FunctionRegistry.ParamFunction<Boolean>("DIALOG_CLICK_RESULT") {
                override fun invoke(v: Boolean) {
                    // 确定重连
                    getReconnectTarget()?.let {
                        // CLEAR_TOP with SINGLE_TOP removes activities above an existing target
                        // instance and hands it this intent instead of creating a new one.
                        val intent = Intent(mContext, it).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        }
                        startActivity(intent)
                        finish()
                    }
                }
            })
        })
        fragment
    }

    val disconnectDialog: AlertDialogFragment
        get() = disconnectDialogLazy.value

    override fun onGattDisconnected(gatt: BluetoothGatt) {
        //蓝牙断开,配置了配置回调才弹出Dialog
        getReconnectTarget()?.let {
            disconnectDialog.show(supportFragmentManager, "disConnectDialog")
        }
    }

    fun writeData(value: ByteArray, deviceMac: String) {
        // A null service gives a null result, so nothing is shown. Only an explicit false leads to
        // the dialog, or to a toast when no reconnect target is set.
        bleService?.writeData(value, deviceMac)?.let {
            if (!it) {
                // 蓝牙写入失败
                getReconnectTarget()?.let {
                    disconnectDialog.show(supportFragmentManager, "disConnectDialog")
                } ?: showToast(getString(R.string.dialog_reconnect_device))
            }
        }
    }
}
