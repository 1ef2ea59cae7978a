/*
 * Robolectric tests of the power-save window screen. The screen queries the window with 0x43 on
 * opening and shows the start and stop times and the on/off switch. A stop time picked equal to
 * the start time is refused with a toast. A valid window is sent as 0x42, after which the screen
 * finishes. With no window reply, saving asks for times.
 */
package com.dallarex.bracelet.activity.device

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dallarex.bracelet.R
import com.kyleduo.switchbutton.SwitchButton
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.FakeBracelet

@RunWith(RobolectricTestRunner::class)
class PowerSaveActivityTest {

    @Test
    fun windowShownValidatedAndSaved() {
        val bracelet = FakeBracelet(savedDevice.deviceMac) { cmd ->
            when (cmd[0].toInt()) {
                // The reply is start 22:30, stop 07:05 and 1 for on, shown as "22:30", "07:05" and
                // a checked switch.
                0x43 -> listOf(byteArrayOf(0x43, 22, 30, 7, 5, 1))
                0x42 -> listOf(byteArrayOf(0x42, 1))
                else -> emptyList()
            }
        }
        val activity = openScreen(PowerSaveActivity::class.java, bracelet)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("22:30", "07:05"), listOf(text(R.id.mTvStartTime), text(R.id.mTvStopTime)))
        assertTrue(activity.findViewById<SwitchButton>(R.id.mSwitchState).isChecked)

        // Picks the stop time in the dialog tagged mTimePickerDialog and confirms it with the
        // positive button.
        fun pickStop(hour: Int, minute: Int) {
            activity.findViewById<View>(R.id.mLineStopTime).performClick()
            val picker = activity.supportFragmentManager.findFragmentByTag("mTimePickerDialog") as DialogFragment
            val dialog = picker.dialog as AlertDialog
            dialog.findViewById<TimePicker>(R.id.mTimePicker)!!.apply { this.hour = hour; this.minute = minute }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            FakeBracelet.run(100)
        }
        // A stop time equal to the 22:30 start is refused with a toast. Nothing but the first
        // query is written.
        pickStop(22, 30)
        activity.tapToolbarRight()
        activity.assertToast(R.string.toast_same_time)
        assertEquals(listOf(0x43), bracelet.codes)

        pickStop(6, 0)
        assertEquals("06:00", text(R.id.mTvStopTime))
        activity.findViewById<SwitchButton>(R.id.mSwitchState).isChecked = false
        activity.tapToolbarRight()
        // The write is 0x42, then start 22 30, stop 6 0, and 0 because the switch was turned off.
        assertArrayEquals(byteArrayOf(0x42, 22, 30, 6, 0, 0), bracelet.written.last())
        activity.assertToast(R.string.toast_modify_success)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun saveWithoutAWindowAsksForTimes() {
        // This bracelet answers nothing, so no window is known. Saving asks for times and sends
        // nothing.
        val bracelet = FakeBracelet(savedDevice.deviceMac)
        val activity = openScreen(PowerSaveActivity::class.java, bracelet)
        activity.tapToolbarRight()
        activity.assertToast(R.string.toast_set_time)
        assertEquals(listOf(0x43), bracelet.codes)
    }
}
