/*
 * Shows a three-tab screen whose tabs are an about, a device and a check fragment sharing one
 * container, with one tab visible at a time and the radio group choosing which. It is also where
 * Bluetooth events arrive: GATT callbacks are passed on to the device fragment. That fragment gets
 * back a registry of named functions that connect, disconnect, write data and query connection
 * state through `bleService`. The three fragment fields are lateinit and are assigned in
 * `restoreFragments`, so it must run before the tab listener or `showOnlyFragment` touch them.
 */
package com.dallarex.bracelet.activity.other

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.data.holder.BooleanStringHolder
import app.data.holder.NameDataHolder
import app.bridge.function.FunctionRegistry
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.about.AboutFragment
import com.dallarex.bracelet.activity.base.BaseBLEActivity
import com.dallarex.bracelet.activity.check.fragment.CheckFragment
import com.dallarex.bracelet.activity.device.fragment.DeviceFragment
import kotlinx.android.synthetic.main.activity_main.*
import kotlin.system.exitProcess

class MainActivity : BaseBLEActivity() {

    /**
     * The isInitialized check means a call arriving before `restoreFragments` has assigned
     * `deviceFragment` does nothing instead of throwing.
     */
    override fun onServiceReady() {
        if (::deviceFragment.isInitialized) {
            deviceFragment.refreshDeviceState()
        }
    }

    private lateinit var aboutFragment: AboutFragment
    private lateinit var deviceFragment: DeviceFragment
    private lateinit var checkFragment: CheckFragment

    companion object

    /**
     * A null default adapter means the device has no Bluetooth, and that counts as disabled.
     */
    private fun isBluetoothEnabled(): Boolean {
        return BluetoothAdapter.getDefaultAdapter() != null
                && BluetoothAdapter.getDefaultAdapter().isEnabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must precede `setupTabSwitching`, since the listener reads the lateinit fragment fields.
        restoreFragments(savedInstanceState)
        setupTabSwitching()
    }

    private fun setupTabSwitching() {
        mRadioGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.mRBDevice  -> showOnlyFragment(deviceFragment)
                R.id.mRBCheck   -> showOnlyFragment(checkFragment)
                R.id.mRBAbout   -> showOnlyFragment(aboutFragment)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Enabling is only attempted when Bluetooth is off, and with no adapter the `?.` call
        // skips it.
        if (!isBluetoothEnabled()) {
            BluetoothAdapter.getDefaultAdapter()?.enable()
        }
    }

    private var lastBackPressTime = 0L

    /**
     * Two presses within 2000 ms quit. A press at 10000 stores that time and a press at 11500
     * gives 1500, so the app exits. A press at 12500 instead gives 2500, so the toast shows again
     * and the stored time resets. Because the field starts at 0, the first press always toasts.
     */
    override fun onBackPressed() {
        val thisTime = System.currentTimeMillis()
        if (thisTime - lastBackPressTime <= 2000) {
            finish()
            exitProcess(0)
        } else {
            showToast(getString(R.string.toast_exit_app))
            lastBackPressTime = thisTime
        }
    }


    /**
     * Shows the given fragment and hides the other two in one transaction.
     * `commitAllowingStateLoss` lets this run even after state has been saved.
     */
    private fun showOnlyFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().apply {
            for (tmp in listOf(aboutFragment, deviceFragment, checkFragment)) {
                if (fragment == tmp) {
                    show(tmp)
                } else {
                    hide(tmp)
                }
            }
        }.commitAllowingStateLoss()
    }

    private fun addFragmentIfAbsent(fragmentManager: FragmentManager,
                                    fragment: Fragment, tag: String) {
        // Checking both `isAdded` and the tag keeps a fragment already restored by the
        // FragmentManager from being added a second time.
        if (!fragment.isAdded && null == fragmentManager.findFragmentByTag(tag)) {
            fragmentManager.beginTransaction().apply {
                fragmentManager.executePendingTransactions()
                add(R.id.mMainScrollView, fragment, tag)
            }.commitAllowingStateLoss()
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        deviceFragment.handleCharacteristic(gatt, characteristic)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt) {
        deviceFragment.sendPassword(gatt)
    }

    override fun onGattDisconnected(gatt: BluetoothGatt) {
        deviceFragment.handleDisconnect(gatt)
    }

    /**
     * On recreation each fragment is looked up by its class-name tag, and the non-null cast
     * requires every one of them to be found. On a fresh start new instances are created instead.
     */
    private fun restoreFragments(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            aboutFragment = supportFragmentManager.findFragmentByTag(AboutFragment::class.java.name) as AboutFragment
            deviceFragment = supportFragmentManager.findFragmentByTag(DeviceFragment::class.java.name) as DeviceFragment
            checkFragment = supportFragmentManager.findFragmentByTag(CheckFragment::class.java.name) as CheckFragment
        } else {
            aboutFragment = AboutFragment.newInstance()
            deviceFragment = DeviceFragment.newInstance()
            checkFragment = CheckFragment.newInstance()
        }
        addFragmentIfAbsent(supportFragmentManager, aboutFragment, AboutFragment::class.java.name)
        addFragmentIfAbsent(supportFragmentManager, deviceFragment, DeviceFragment::class.java.name)
        addFragmentIfAbsent(supportFragmentManager, checkFragment, CheckFragment::class.java.name)
        // The check tab is the one visible at start.
        showOnlyFragment(checkFragment)
        // The fragment calls these by string name. A connect event with flag true connects to the
        // address in `text`, and false disconnects it. When `bleService` is null nothing happens,
        // and the state query returns false.
        deviceFragment.functions = FunctionRegistry().apply {
            addParamFunction(object : FunctionRegistry.ParamFunction<BooleanStringHolder>("FUNCTION_CONNECT_DEVICE") {
                override fun invoke(event: BooleanStringHolder) {
                    if (event.flag) {
                        bleService?.connect(event.text)
                    } else {
                        bleService?.disconnect(event.text)
                    }
                }
            })
            addParamFunction(object : FunctionRegistry.ParamFunction<NameDataHolder>("FUNCTION_WRITE_DATA") {
                override fun invoke(event: NameDataHolder) = writeData(event.data, event.name)
            })
            addResultFunction(object : FunctionRegistry.ResultFunction<Boolean, String>("FUNCTION_GET_CONNECT_STATE") {
                override fun invoke(param: String) = bleService?.isConnected(param) ?: false
            })
        }
    }

}
