/*
 * Keeps GATT links to several BLE devices at once, keyed by device address, and relays their
 * events to one listener on the main thread. connect() and writeCharacteristic() run on a private
 * worker thread. The shared GattCallback moves each link from connection through service discovery
 * to enabling notifications. Only a successful notification-descriptor write puts the handle into
 * mGattConnected, which writeData() and isConnected() read, so writes are refused until that chain
 * completes. Each non-connected state change drops the address from both maps and closes the
 * handle stored by connect().
 */
package com.dallarex.ble.common.ble

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.ble.callback.GattCallback as BleGattListener
import bluetooth.gatt.GattConnector
import ble.sdk.core.base.util.UUIDUtil
import ble.sdk.core.base.util.toHexString
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BluetoothLeService : Service() {

    private val binder = LocalBinder()

    /**
     * Set in onCreate() and quit in onDestroy(). Every posted task runs in order on this one
     * thread, so the 200 ms sleep in connect() also delays writes queued behind it.
     */
    private lateinit var bgWorkHandler: Handler
    private lateinit var bgWorkThread: HandlerThread
    // Gatt handles opened by connect(), keyed by device address
    private val mGattConnectIng = ConcurrentHashMap<String, BluetoothGatt>()
    // Gatt handles whose notification descriptor has been written, keyed by device address
    private val mGattConnected = ConcurrentHashMap<String, BluetoothGatt>()

    /**
     * Read only inside runnables posted to the main looper; while it is null, those events are
     * dropped.
     */
    private var listener: BleGattListener? = null

    /**
     * Handed out by onBind() so an in-process client can reach the service instance directly.
     */
    inner class LocalBinder : Binder() {
        val service: BluetoothLeService
            get() = this@BluetoothLeService
    }

    override fun onCreate() {
        super.onCreate()
        startWorkThread()
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        // Closes the handles before the worker thread stops; tasks still queued on it are
        // discarded by quit().
        closeAll()
        bgWorkThread.quit()
        super.onDestroy()
    }

    /**
     * One callback instance serves every link and tells devices apart only through
     * gatt.device.address.
     */
    private val mGattCallback by lazy {
        GattCallback(this)
    }

    /**
     * Returns true when the address is in mGattConnected at call time. The write itself is queued
     * on the worker thread, so true means accepted, not sent, and the task still stops silently if
     * the link dropped meanwhile.
     */
    fun writeData(bs: ByteArray, deviceMac: String): Boolean {
        if (mGattConnected.containsKey(deviceMac)) {
            writeCharacteristic(bs, deviceMac, UUIDUtil.UUID_SERVICE, UUIDUtil.UUID_WRITE)
            return true
        }
        return false
    }

    fun connect(address: String) {
        bgWorkHandler.post(object : Runnable {
            override fun run() {
                // Dropping and closing any earlier handle for the address first keeps at most one
                // handle per address in mGattConnectIng.
                disconnect(address)
                SystemClock.sleep(200)
                // A missing or disabled adapter ends the task silently, with no listener callback.
                val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
                if (!adapter.isEnabled) return
                val device = adapter.getRemoteDevice(address) ?: return
                val gatt = GattConnector(this@BluetoothLeService).connect(device, false, mGattCallback) ?: return
                // Stored only here; disconnect() and closeAll() close handles taken from this map.
                mGattConnectIng[address] = gatt
            }
        })
    }

    private fun startWorkThread() {
        bgWorkThread = HandlerThread("WorkThread").apply { start() }
        bgWorkHandler = Handler(bgWorkThread.looper)
    }

    fun writeCharacteristic(bs: ByteArray, deviceMac: String, serviceUuid: UUID, charaUuid: UUID) {
        bgWorkHandler.post(object : Runnable {
            override fun run() {
                // Re-checked on the worker thread, because the link may have dropped between
                // writeData() and this task.
                val gatt = mGattConnected[deviceMac] ?: return
                val service = gatt.getService(serviceUuid) ?: return
                val chara = service.getCharacteristic(charaUuid) ?: return
                chara.value = bs
                // Write without response, so the device sends no acknowledgement for each packet.
                chara.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                try {
                    gatt.writeCharacteristic(chara)
                } catch (e: Exception) {
                    // Closed and forgotten, so later writes to this address report failure.
                    disconnect(deviceMac)
                }
            }
        })
    }

    /**
     * Removes the address from both maps and closes the handle stored by connect(); an absent
     * address does nothing. It is called from the worker thread, GATT callbacks and clients, which
     * is why both maps are concurrent.
     */
    fun disconnect(address: String) {
        mGattConnected.remove(address)
        mGattConnectIng.remove(address)?.close()
    }

    /**
     * True only after the notification descriptor write succeeded, until the next disconnect for
     * that address.
     */
    fun isConnected(address: String) = mGattConnected.containsKey(address)

    /**
     * Closes every handle stored by connect(); the maps keep their entries.
     */
    fun closeAll() {
        mGattConnectIng.values.forEach { it.close() }
    }

    private class GattCallback(service: BluetoothLeService) : BluetoothGattCallback() {

        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Weak, so the callback does not keep the service alive; once it is collected, every
         * callback returns without acting.
         */
        private val weakReference: WeakReference<BluetoothLeService> = WeakReference(service)

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val service = weakReference.get() ?: return
            Log.i("jdoe", "${gatt.device.address}    status: $status   newState: $newState")
            when {
                // Discovery runs 100 ms later on the worker thread. If it cannot start, the
                // disconnect leads back here through the else branch.
                status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED -> service.bgWorkHandler.postDelayed(
                    object : Runnable {
                        override fun run() {
                            val result = gatt.discoverServices()
                            if (!result) {
                                gatt.disconnect()
                            }
                        }

                    }, 100)
                else -> {
                    // Any other pair, e.g. status 0 with STATE_DISCONNECTED or a non-zero status
                    // with STATE_CONNECTED, forgets and closes the link, then tells the listener
                    // on the main thread.
                    val address = gatt.device.address
                    service.disconnect(address)
                    mainHandler.post(object : Runnable {
                        override fun run() {
                            service.listener?.onGattDisconnected(gatt)
                        }
                    })
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            weakReference.get() ?: return
            when (status) {
                // Any failed discovery status disconnects, which ends in the else branch of
                // onConnectionStateChange.
                BluetoothGatt.GATT_SUCCESS -> enableNotifications(gatt)
                else -> gatt.disconnect()
            }
        }

        /**
         * Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE to the descriptor
         * so the device starts sending; onDescriptorWrite continues the chain. A missing service,
         * characteristic or descriptor, or a refused call, falls through to disconnect().
         */
        private fun enableNotifications(gatt: BluetoothGatt) {
            val service = gatt.getService(UUIDUtil.UUID_SERVICE)
            val characteristic = service?.getCharacteristic(UUIDUtil.NOTIFY)
            if (characteristic != null) {
                val notificationSet = gatt.setCharacteristicNotification(characteristic, true)
                val descriptor = characteristic.getDescriptor(UUIDUtil.DESCRIPTOR)
                if (notificationSet && descriptor != null) {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    if (gatt.writeDescriptor(descriptor)) {
                        return
                    }
                }
            }
            gatt.disconnect()
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val service = weakReference.get() ?: return
            Log.i("jdoe", "read: ${characteristic.value.toHexString()}")
            // A copy, so that the next notification does not overwrite this value before it is read.
            val copy = BluetoothGattCharacteristic(characteristic.uuid, 0, 0).apply { value = characteristic.value }
            // Posted without delay on the same handler, so notifications reach the listener in
            // arrival order.
            mainHandler.post(object : Runnable {
                override fun run() {
                    service.listener?.onCharacteristicChanged(gatt, copy)
                }
            })
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val service = weakReference.get() ?: return
            when (descriptor.uuid) {
                // Only the notification descriptor marks the device connected, once written. The
                // listener hears onServicesDiscovered 400 ms later on the main thread; a failed
                // write drops the link instead.
                UUIDUtil.DESCRIPTOR -> {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        gatt.disconnect()
                        return
                    }
                    val address = gatt.device.address
                    service.mGattConnected[address] = gatt
                    mainHandler.postDelayed(object : Runnable {
                        override fun run() {
                            service.listener?.onServicesDiscovered(gatt)
                        }
                    }, 400)
                }
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            val service = weakReference.get() ?: return
            // Forwarded whatever the status, without a delay.
            mainHandler.post(object : Runnable {
                override fun run() {
                    service.listener?.onReadRemoteRssi(gatt, rssi)
                }
            })
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val service = weakReference.get() ?: return
            Log.i("jdoe", "write: ${characteristic.value.toHexString()}")
            // Delayed by 400 ms, like onServicesDiscovered; the characteristic object is passed as
            // received, not copied as in onCharacteristicChanged.
            mainHandler.postDelayed(object : Runnable {
                override fun run() {
                    service.listener?.onCharacteristicWrite(gatt, characteristic)
                }
            }, 400)
        }
    }

    /**
     * Replaces any previous listener. Because posted runnables read the field when they run, null
     * also stops events already posted but not yet run.
     */
    fun setListener(listener: BleGattListener?) {
        this.listener = listener
    }

}
