/*
 * Robolectric test of the device settings screen against a fake bracelet that answers the state
 * and version queries and acknowledges writes. It checks, in order, that the queried state is
 * shown without anything being written back, that toggling vibrate and picking a distance send
 * their commands, and that a new password is validated, sent and stored. Last, it checks that
 * deleting disconnects the bracelet, finishes with RESULT_OK and removes the saved device.
 */
package com.dallarex.bracelet.activity.device

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.repository.SaveDeviceRepository
import com.dallarex.bracelet.R
import com.dallarex.bracelet.utils.SPUtils
import com.dallarex.bracelet.view.ItemSettingView
import com.kyleduo.switchbutton.SwitchButton
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.FakeBracelet
import testutil.TestServer

@RunWith(RobolectricTestRunner::class)
class DeviceSettingActivityTest {

    @Test
    @Config(qualifiers = "xhdpi") // the dialog's message size must not take the density twice
    fun settingsQueriedShownSentAndDeviceDeleted() = TestServer().use { server ->
        SPUtils.put("SP_FIRMWARE_SERVER", server.url)
        val bracelet = FakeBracelet(savedDevice.deviceMac) { cmd ->
            when (cmd[0].toInt()) {
                0x22 -> listOf(byteArrayOf(0x22, 1, 0, 3)) // light on, vibrate off, far
                // The version reply is code 0x50, then 5, then the five bytes of "1.2.3".
                0x50 -> listOf(byteArrayOf(0x50, 5) + "1.2.3".toByteArray())
                // Write commands (password 0x02, vibrate 0x21, distance 0x30) are acknowledged
                // with their own code and 1.
                0x02, 0x21, 0x30 -> listOf(byteArrayOf(cmd[0], 1))
                else -> emptyList()
            }
        }
        val activity = openScreen(DeviceSettingActivity::class.java, bracelet)
        // The device row is saved after opening so the final check can prove that deletion removed
        // it.
        SaveDeviceRepository.getInstance().save(savedDevice)
        FakeBracelet.run(1500)
        fun item(id: Int) = activity.findViewById<ItemSettingView>(id).content
        val light = activity.findViewById<SwitchButton>(R.id.mSwitchLight)
        val vibrate = activity.findViewById<SwitchButton>(R.id.mSwitchVibrate)
        // "00001-00002-00003" is savedDevice's 1, 2 and 3, each padded to five digits.
        assertEquals(listOf(true, false, "Far", "1.2.3", "00001-00002-00003"),
            listOf(light.isChecked, vibrate.isChecked, item(R.id.mItemDistance), item(R.id.mItemVersion), item(R.id.mItemID)))
        // Showing the queried state sends nothing back.
        assertEquals(listOf(0x22, 0x50), bracelet.codes)

        vibrate.performClick()
        activity.findViewById<ItemSettingView>(R.id.mItemDistance).performClick()
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.mLayoutContent).getChildAt(0).performClick()
        FakeBracelet.run(200)
        // written[0] and written[1] are the two queries. The vibrate toggle sends 0x21,1, and the
        // first option in the distance dialog sends 0x30,1, shown as Near.
        assertArrayEquals(byteArrayOf(0x21, 1), bracelet.written[2])
        assertArrayEquals(byteArrayOf(0x30, 1), bracelet.written[3])
        assertEquals("Near", item(R.id.mItemDistance))

        activity.findViewById<ItemSettingView>(R.id.mItemModifyPass).performClick()
        val pass = activity.supportFragmentManager.findFragmentByTag("passDialog") as DialogFragment
        fun enter(password: String) {
            pass.requireView().findViewById<EditText>(R.id.mEtPass).setText(password)
            pass.requireView().findViewById<TextView>(R.id.mTvConfirm).performClick()
            FakeBracelet.run(200)
        }
        enter("12345")
        activity.assertToast(R.string.hint_input_pass)
        // The five-character password is rejected before sending, so four commands stay written.
        assertEquals(4, bracelet.written.size)
        enter("654321")
        // The password goes out as 0x02 followed by its ASCII bytes, and after success it replaces
        // the stored password.
        assertArrayEquals(byteArrayOf(0x02) + "654321".toByteArray(), bracelet.written[4])
        activity.assertToast(R.string.toast_modify_success)
        assertEquals("654321", SaveDeviceRepository.getInstance().loadAll().first { it.deviceMac == savedDevice.deviceMac }.password)

        activity.findViewById<ItemSettingView>(R.id.mItemDelete).performClick()
        FakeBracelet.run(100)
        val delete = activity.supportFragmentManager.findFragmentByTag("deleteDialog") as DialogFragment
        // At xhdpi the message size in pixels must equal font_14sp as resolved once.
        assertEquals(activity.resources.getDimension(R.dimen.font_14sp),
            delete.dialog!!.findViewById<TextView>(android.R.id.message).textSize)
        (delete.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming deletion disconnects the bracelet, finishes with RESULT_OK and deletes the
        // saved row.
        FakeBracelet.run(1000)
        assertFalse(activity.bleService!!.isConnected(savedDevice.deviceMac))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertFalse(SaveDeviceRepository.getInstance().loadAll().any { it.deviceMac == savedDevice.deviceMac })
    }
}
