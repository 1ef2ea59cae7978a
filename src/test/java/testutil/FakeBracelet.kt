/*
 * Turns Robolectric's shadow Bluetooth objects into a scriptable peripheral. The constructor hooks
 * the shadow device so that the app's connectGatt lands in open. open builds the services, stores
 * the GATT, the app's callback and the notify characteristic, and puts Relay in front of that
 * callback. From then on Relay records each write into written and posts the reply packets to the
 * main looper, so they reach the app only while run advances simulated time. notify and drop call
 * the app's callback directly and do nothing until a connect has happened, and addService and
 * connectable are read inside open, so they must be set before the app connects.
 */
package testutil

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import ble.sdk.core.base.util.UUIDUtil
import com.dallarex.ble.common.ble.BluetoothLeService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A simulated bracelet on Robolectric's Bluetooth shadows (adapter, device, GATT).
 *
 *   FakeBracelet.bindService()       // before the activity: its bindService gets a real BluetoothLeService
 *   val bracelet = FakeBracelet("C0:11:22:33:44:55") { cmd ->      // answers each written command
 *       if (cmd[0] == 0x01.toByte()) listOf(byteArrayOf(0x01, 1)) else emptyList()
 *   }
 *   bracelet.advertise(-50)          // a scan result (name AXA_TRACK + 0xFF data) to startLeScan callbacks
 *   FakeBracelet.run(1000)           // lets the app's BLE work thread and main looper run for 1 s
 *   bracelet.written                 // every command the app wrote, in order
 *   bracelet.notify(bytes)           // a notification the app did not ask for
 *   bracelet.drop()                  // the link drops; connectable = false makes later connects fail
 *
 * A connect from the app opens the link at once; discovery finds the command service (write and
 * notify characteristics), notifications can be enabled, and each reply of `reply` arrives as a
 * notification `spacing` ms (20) after the one before; 0 delivers them together. addService adds another writable service (OTA).
 * descriptorStatus is the status the notification descriptor's write ends with.
 */
class FakeBracelet(
    val mac: String,
    val name: String = "AXA_TRACK",
    var reply: (ByteArray) -> List<ByteArray> = { emptyList() }
) {
    // Robolectric's default adapter is shared, so every FakeBracelet in a test scans through the
    // same adapter, and advertise reaches the same callbacks.
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice
    // The thread that runs the app's write appends here while the test reads the list; a
    // copy-on-write list needs no lock for that, and iterating it walks a snapshot.
    val written: MutableList<ByteArray> = CopyOnWriteArrayList()
    var connectable = true
    var spacing = 20L
    // Reported to the app in place of whatever status the shadow gives the descriptor write, so a
    // test can make enabling notifications fail.
    var descriptorStatus = BluetoothGatt.GATT_SUCCESS
    // Null until the app connects; set again on each later connect, since open runs anew each
    // time.
    var gatt: BluetoothGatt? = null
    // The app's own callback, kept aside so that notify and drop reach it without passing through
    // Relay.
    private var app: BluetoothGattCallback? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    private val extraServices = mutableListOf<Pair<UUID, UUID>>()
    private val main = Handler(Looper.getMainLooper())

    init {
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        // Runs whenever the app calls connectGatt on this device, and receives the new
        // BluetoothGatt.
        shadowOf(device).setGattConnectionInterceptor { open(it) }
    }

    fun addService(service: UUID, write: UUID) {
        // Read only in open, so a service added after the app has connected shows up only on the
        // next connect; adding the same pair twice lists it twice.
        extraServices += service to write
    }

    private fun open(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val notify = BluetoothGattCharacteristic(UUIDUtil.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // The app writes this descriptor to enable notifications, and Relay reports the result of
        // that write with descriptorStatus.
        notify.addDescriptor(BluetoothGattDescriptor(UUIDUtil.DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(UUIDUtil.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(writable(UUIDUtil.UUID_WRITE))
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        // Lets the app's setCharacteristicNotification on this characteristic succeed on the
        // shadow.
        shadow.allowCharacteristicNotification(notify)
        for ((uuid, write) in extraServices) {
            shadow.addDiscoverableService(BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .apply { addCharacteristic(writable(write)) })
        }
        // The callback is swapped before connect(), so the connection state change that connect()
        // produces already passes through Relay.
        val app = shadow.gattCallback
        shadow.setGattCallback(Relay(app))
        this.app = app
        this.gatt = gatt
        this.notifyChar = notify
        // A refused connect never calls connect(): the app only hears status 133 with
        // STATE_DISCONNECTED, while gatt and the callback are still stored.
        if (connectable) gatt.connect()
        else app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
    }

    // Both write properties are set, so the command is accepted whether the app writes with or
    // without a response.
    private fun writable(uuid: UUID) = BluetoothGattCharacteristic(uuid,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE)

    @Suppress("DEPRECATION")
    fun notify(bytes: ByteArray) {
        // Before any connect there is no notify characteristic, so the packet is dropped silently.
        val chara = notifyChar ?: return
        // The packet travels in the characteristic's value, which the app reads from the
        // two-argument onCharacteristicChanged.
        chara.value = bytes
        app?.onCharacteristicChanged(gatt, chara)
    }

    fun drop() {
        val gatt = gatt ?: return
        // Only the app's callback hears of the drop; the shadow GATT is not closed.
        app?.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
    }

    /**
     * Hands a scan result to every callback registered with BluetoothAdapter.startLeScan.
     */
    fun advertise(rssi: Int, record: ByteArray = scanRecord(name, braceletData())) {
        // Iterates a copy, so a callback that stops the scan from inside onLeScan does not change
        // the collection being walked.
        shadowOf(adapter).leScanCallbacks.toList().forEach { it.onLeScan(device, rssi, record) }
    }

    /**
     * Forwards every event to the app's callback; commands written by the app are answered.
     */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    private inner class Relay(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        /**
         * The shadow's status is ignored; descriptorStatus is always passed on.
         */
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, descriptorStatus)

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            app.onCharacteristicChanged(gatt, characteristic)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Cloned so that written keeps the bytes as they were at this write, even if the
            // characteristic's array is later reused.
            val bytes = characteristic.value.clone()
            written += bytes
            // The app learns that the write finished before any reply arrives, since the replies
            // are only posted here and run later on the main looper.
            app.onCharacteristicWrite(gatt, characteristic, status)
            // Packet i goes out (i + 1) * spacing ms after the write: with spacing 20, three
            // replies arrive at 20, 40 and 60 ms. With 0 all are due at once and still run in list
            // order.
            reply(bytes).forEachIndexed { i, packet -> main.postDelayed({ notify(packet) }, spacing * (i + 1)) }
        }
    }

    companion object {
        /**
         * Creates the app's BluetoothLeService and hands its binder to every bindService call.
         */
        fun bindService(): BluetoothLeService {
            val app = RuntimeEnvironment.getApplication()
            // create() runs the service's onCreate, so the binder from onBind is ready before any
            // activity binds.
            val service = Robolectric.buildService(BluetoothLeService::class.java).create().get()
            // Every bindService for this component now gets this one binder, and the same service
            // instance is returned to the test.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, BluetoothLeService::class.java), service.onBind(Intent()))
            return service
        }

        /**
         * Advertisement bytes: flags, complete local name and 0xFF manufacturer data.
         */
        fun scanRecord(name: String, manufacturerData: ByteArray): ByteArray {
            val nameBytes = name.toByteArray()
            // Each AD structure is a length byte that counts its type byte plus its data, followed
            // by the type: flags (length 2, type 0x01), the name (0x09), then the 0xFF data. With
            // AXA_TRACK (9 bytes) and the default 9-byte data this gives 3 + 11 + 11 = 25 bytes.
            return byteArrayOf(2, 0x01, 0x06) +
                byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes +
                byteArrayOf((manufacturerData.size + 1).toByte(), 0xFF.toByte()) + manufacturerData
        }

        /**
         * The bracelet's 0xFF data: power %, temperature (whole, hundredths), a spare byte, company
         * and major id (two bytes each), minor id.
         */
        fun braceletData(power: Int = 80, temperature: Float = 36.5f, company: Int = 1, major: Int = 2, minor: Int = 3): ByteArray {
            // 36.5 becomes 3650 hundredths, sent as 36 and 50. Every field goes through toByte, so
            // only low bytes survive: company 258 gives 0x01, 0x02, and minor keeps just its low
            // byte.
            val hundredths = Math.round(temperature * 100)
            return byteArrayOf(power.toByte(), (hundredths / 100).toByte(), (hundredths % 100).toByte(), 0,
                (company shr 8).toByte(), company.toByte(), (major shr 8).toByte(), major.toByte(), minor.toByte())
        }

        /**
         * Runs the main looper for ms of simulated time in 10 ms steps, letting every background
         * looper (the BLE service's work thread) finish its due tasks after each step.
         */
        fun run(ms: Long) {
            var left = ms
            while (true) {
                // Background loopers are idled first, so work they post to the main looper is
                // there for the main idle below. Loopers of finished threads are skipped, and a
                // failing idle is swallowed.
                ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
                    .forEach { runCatching { shadowOf(it).idle() } }
                shadowOf(Looper.getMainLooper()).idle()
                // The check comes after idling, so run(0) still drains every task already due, and
                // the last step's tasks run before returning.
                if (left <= 0) return
                // Time advances at most 10 ms per pass, which gives background loopers a turn
                // between steps: run(25) advances 10, 10 and 5 ms.
                val step = minOf(left, 10L)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
                left -= step
            }
        }
    }
}
