/*
 * Robolectric test of adding a bracelet. Three fake bracelets advertise, and only one of them is
 * offered in the list. The test taps it three times. The first time the bracelet fails the
 * notification descriptor write; the second time a short and then a wrong password are entered;
 * the third time the accepted password is entered. The activity must then finish with RESULT_OK,
 * return the advertised IDs and have saved the device.
 */
package com.dallarex.bracelet.activity.device

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.location.LocationManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.repository.SaveDeviceRepository
import app.repository.base.DatabaseManager
import com.dallarex.bracelet.R
import com.dallarex.bracelet.entity.db.SaveDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testutil.FakeBracelet

@RunWith(RobolectricTestRunner::class)
class AddDeviceActivityTest {

    private val mac = "C0:11:22:33:44:55"

    @Test
    fun scanConnectPasswordAndSave() {
        val app = RuntimeEnvironment.getApplication()
        // Location must be granted and enabled before the activity is built, because setup() runs
        // its whole start-up at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        DatabaseManager.getInstance().initDataBase(app) // as WelcomeActivity does at app start
        FakeBracelet.bindService()
        // The bracelet accepts 0x01 + "123456" only.
        val near = FakeBracelet(mac) { cmd ->
            if (cmd[0] == 0x01.toByte()) listOf(byteArrayOf(0x01, if (String(cmd, 1, cmd.size - 1) == "123456") 1 else 0))
            else emptyList()
        }
        // weak advertises at -70 with no bracelet data and is not listed.
        val weak = FakeBracelet("C0:11:22:33:44:66")
        // The bracelet the Device tab already holds is not offered again.
        val saved = FakeBracelet("C0:11:22:33:44:77")
        // The extra carries the bracelet that is already saved, so the list can leave out its MAC.
        val intent = Intent(app, AddDeviceActivity::class.java).putExtra("saveDevice", SaveDevice(saved.mac, "AXA_TRACK", "123456", 1, 2, 9))
        val controller = Robolectric.buildActivity(AddDeviceActivity::class.java, intent).setup()
        val activity = controller.get()
        // Each step is followed by FakeBracelet.run so its queued work completes before anything
        // is checked.
        FakeBracelet.run(100)

        // Company 300, major 2 and minor 7 come back in the returned SaveDevice, so the result is
        // taken from the advertisement, not from defaults.
        near.advertise(-69, FakeBracelet.scanRecord("AXA_TRACK", FakeBracelet.braceletData(company = 300, major = 2, minor = 7)))
        weak.advertise(-70)
        saved.advertise(-50, FakeBracelet.scanRecord("AXA_TRACK", FakeBracelet.braceletData(minor = 9)))
        FakeBracelet.run(100)
        val list = activity.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Of the three advertisers only near is listed.
        assertEquals(1, list.adapter!!.itemCount)

        fun tapDevice() {
            // findViewHolderForAdapterPosition returns a holder only after layout. The longer run
            // then gives the connection time to finish.
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1800)
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            FakeBracelet.run(1000)
        }
        fun enter(password: String) {
            val dialog = activity.supportFragmentManager.findFragmentByTag("passDialog") as DialogFragment
            dialog.requireView().findViewById<EditText>(R.id.mEtPass).setText(password)
            dialog.requireView().findViewById<TextView>(R.id.mTvConfirm).performClick()
            FakeBracelet.run(200)
        }

        // A bracelet that refuses notifications is no link: no password is asked.
        near.descriptorStatus = BluetoothGatt.GATT_FAILURE
        tapDevice()
        assertEquals(activity.getString(R.string.toast_add_fail), ShadowToast.getTextOfLatestToast())
        assertNull(activity.supportFragmentManager.findFragmentByTag("passDialog"))
        near.descriptorStatus = BluetoothGatt.GATT_SUCCESS

        tapDevice()
        // A five-character password gets the input hint. 654321 reaches the bracelet, whose reply
        // 0 gives the password error.
        enter("12345")
        assertEquals(activity.getString(R.string.hint_input_pass), ShadowToast.getTextOfLatestToast())
        enter("654321")
        assertEquals(activity.getString(R.string.toast_pass_error), ShadowToast.getTextOfLatestToast())

        tapDevice()
        enter("123456")
        // The correct password finishes the activity with RESULT_OK and the new device in the
        // result.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val returned = shadowOf(activity).resultIntent.getParcelableExtra<SaveDevice>("saveDevice")!!
        // The returned device carries near's MAC, the entered password and the advertised 300, 2
        // and 7.
        assertEquals(listOf(mac, "123456", 300, 2, 7),
            listOf(returned.deviceMac, returned.password, returned.companyID, returned.majorID, returned.minorID))
        assertTrue(SaveDeviceRepository.getInstance().loadAll().any { it.deviceMac == mac && it.password == "123456" })
    }
}
