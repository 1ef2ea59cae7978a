/*
 * Drives the Device tab of MainActivity against a scripted FakeBracelet under Robolectric. Each
 * test saves one bracelet, binds the fake BLE service before the activity starts, switches to the
 * tab and then advances fake time with FakeBracelet.run. The reply lambda maps the first byte of
 * every written command to the packets the bracelet sends back. The assertions read both the
 * writes recorded in bracelet.written and the views that result from them. One test follows a
 * working link from password through day list, history chart and temperature polling to
 * disconnect, reconnect and teardown; the other refuses the password and follows the re-add path
 * into AddDeviceActivity.
 */
package com.dallarex.bracelet.activity.device.fragment

import android.Manifest
import android.content.DialogInterface
import android.location.LocationManager
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.repository.SaveDeviceRepository
import app.repository.base.DatabaseManager
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.device.AddDeviceActivity
import com.dallarex.bracelet.activity.other.MainActivity
import com.dallarex.bracelet.entity.db.SaveDevice
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testutil.FakeBracelet
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DeviceFragmentTest {

    /**
     * The one address saved to the database and given to every fake, so the saved device and the
     * fake bracelet are the same device.
     */
    private val mac = "C0:11:22:33:44:55"
    /**
     * Set by openDeviceTab; main and the view helpers must not be used before it has run.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller on each use, so it always returns the activity that the latest
     * openDeviceTab built.
     */
    private val main get() = controller.get()

    /**
     * Builds six date bytes in the layout these replies use: year minus 2000, month from 1 to 12
     * (Calendar months start at 0, hence the plus one), day of month, then three zero bytes.
     * day(0) is today and day(2) is two days earlier; the bytes are taken at call time, so
     * midnight must not pass while the test runs.
     */
    private fun day(daysAgo: Int) = Calendar.getInstance().apply { add(Calendar.DATE, -daysAgo) }.let {
        byteArrayOf((it[Calendar.YEAR] - 2000).toByte(), (it[Calendar.MONTH] + 1).toByte(), it[Calendar.DAY_OF_MONTH].toByte(), 0, 0, 0)
    }

    /** The Device tab of MainActivity with one saved bracelet. */
    private fun openDeviceTab(bracelet: FakeBracelet): DeviceFragment {
        // The database must be initialised before the repository is used; deleteAll then leaves
        // exactly one saved bracelet for the tab.
        DatabaseManager.getInstance().initDataBase(RuntimeEnvironment.getApplication())
        SaveDeviceRepository.getInstance().deleteAll()
        SaveDeviceRepository.getInstance().save(SaveDevice(mac, "AXA_TRACK", "123456", 1, 2, 3))
        // Bound before setup so the fake service is in place when MainActivity starts and binds.
        FakeBracelet.bindService()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Fake time is advanced after setup and again after the tab click, so the connection
        // handshake and the tab's first requests finish before anything is asserted.
        FakeBracelet.run(1500)
        main.findViewById<RadioButton>(R.id.mRBDevice).performClick()
        FakeBracelet.run(1500)
        // Fragments are tagged with their class name, which is how the tab's fragment is found;
        // the cast fails the test if no DeviceFragment holds the tag.
        return main.supportFragmentManager.findFragmentByTag(DeviceFragment::class.java.name) as DeviceFragment
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun color(id: Int) = ContextCompat.getColor(main, id)
    /**
     * Drawables have no useful equality, so the shadow's source resource id is compared instead.
     */
    private fun drawableRes(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun connectsChartsTheLastDayAndPollsTemperature() {
        // A var so that the reply lambda answers with whatever reading is current; with 37 and 30
        // the tab is expected to show 37.3, and the last byte 45 is shown as 45%.
        var reading = byteArrayOf(0x52, 37, 30, 45)
        // Maps a command's first byte to the packets the bracelet answers with; any other command
        // gets no answer.
        val bracelet = FakeBracelet(mac) { cmd ->
            when (cmd[0].toInt()) {
                0x01 -> listOf(byteArrayOf(0x01, 1))
                0x40 -> listOf(byteArrayOf(0x40, 1))
                // Two days are listed: two days ago, then today.
                0x11 -> listOf(byteArrayOf(0x11, 2) + day(2) + day(0))
                // Today's history: the byte pairs 36/20, 36/90 and 36/50 are expected on the chart
                // as 36.2, 36.9 and 36.5, and the point at index 1 is expected to be labelled
                // 08:10.
                0x12 -> listOf(byteArrayOf(0x12, 10) + day(0).copyOf(3) + byteArrayOf(8, 0, 0, 3, 36, 20, 36, 90, 36, 50))
                0x52 -> listOf(reading)
                else -> emptyList()
            }
        }
        openDeviceTab(bracelet)
        // The first write carries the saved password as ASCII bytes after command byte 0x01.
        assertArrayEquals(byteArrayOf(0x01) + "123456".toByteArray(), bracelet.written[0])
        // the bracelet's clock is set, then the days asked; today is the second day the bracelet
        // lists, so its history is asked by that position (again when the tab is shown)
        assertEquals(listOf(0x01, 0x40, 0x11, 0x12), bracelet.written.take(4).map { it[0].toInt() })
        assertArrayEquals(byteArrayOf(0x12, 2), bracelet.written.last { it[0].toInt() == 0x12 })

        val dates = main.findViewById<RecyclerView>(R.id.mDateRecyclerView)
        fun dayView(position: Int) = dates.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.day)
        fun background(position: Int) = shadowOf(dayView(position).background).createdFromResId
        // 21 day cells with today last at position 20, so day(2) sits at 18 and the unlisted
        // yesterday at 19.
        assertEquals(21, dates.adapter!!.itemCount)
        // Days the bracelet listed (18 and 20) share one background and the day without data (19)
        // gets another; only the charted day 20 has white text.
        assertEquals(R.drawable.shape_rect_circle_primary, background(20))
        assertEquals(R.drawable.shape_rect_circle_primary, background(18))
        assertEquals(R.drawable.ic_shape_rect_circle_primary_24dp, background(19))
        assertEquals(color(R.color.white), dayView(20).currentTextColor)
        assertEquals(color(R.color.gray_dark), dayView(18).currentTextColor)

        val chart = main.findViewById<LineChart>(R.id.mLineChart)
        // Values are rounded to two decimals before comparing, because the chart's floats are not
        // exact decimals.
        assertEquals(listOf(36.2f, 36.9f, 36.5f), chart.data.getDataSetByIndex(0).values.map { Math.round(it.y * 100) / 100f })
        assertEquals("08:10", chart.xAxis.valueFormatter.getAxisLabel(1f, chart.xAxis))

        // the temperature is read every 10 s; 37.3 is still the cold style
        val bg = main.findViewById<ImageView>(R.id.mImgBgTemp)
        // Counts the temperature reads (command 0x52) written so far.
        fun reads() = bracelet.written.count { it[0].toInt() == 0x52 }
        val before = reads()
        // One 10 s step must add exactly one read.
        FakeBracelet.run(10000)
        assertEquals(before + 1, reads())
        assertEquals(listOf("37.3", "Reading data…45%"), listOf(text(R.id.mTvCurrentTemp), text(R.id.mTvConnectState)))
        assertEquals(R.drawable.bg_temperature_cold, drawableRes(bg))
        assertEquals(color(R.color.blue), main.findViewById<TextView>(R.id.mTvCurrentTemp).currentTextColor)
        // Raising the third byte from 30 to 31 must switch to the hot background and the red unit,
        // so the hot threshold lies between these two readings.
        reading = byteArrayOf(0x52, 37, 31, 100)
        FakeBracelet.run(10000)
        assertEquals(before + 2, reads())
        assertEquals(R.drawable.bg_temperature_hot, drawableRes(bg))
        assertEquals(color(R.color.red), main.findViewById<TextView>(R.id.mTvLabelUnit).currentTextColor)

        // After a drop the state text falls back to the check prompt and a disconnect toast is
        // shown.
        bracelet.drop()
        FakeBracelet.run(100)
        assertEquals(main.getString(R.string.device_check_state), text(R.id.mTvConnectState))
        assertEquals(main.getString(R.string.toast_disconnect), ShadowToast.getTextOfLatestToast())
        // Password writes so far; tapping the state text must reconnect, which writes exactly one
        // more.
        val passwords = bracelet.written.count { it[0].toInt() == 0x01 }
        main.findViewById<TextView>(R.id.mTvConnectState).performClick()
        FakeBracelet.run(1500)
        assertEquals(passwords + 1, bracelet.written.count { it[0].toInt() == 0x01 })

        // Leaving while the link is down ends the polling with the views it updates: a later poll
        // would touch them.
        bracelet.drop()
        FakeBracelet.run(100)
        controller.pause().stop().destroy()
        // 20 s of fake time spans two poll periods, so a poll left running would fire at least
        // twice after destroy.
        FakeBracelet.run(20000)
    }

    @Test
    fun wrongPasswordAsksToAddTheBraceletAgain() {
        // Location permissions are granted and location is switched on up front, because this test
        // ends on the add screen expecting the advertised bracelet to be listed.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // Every password attempt is refused with 0x01 0, and nothing else is answered.
        val bracelet = FakeBracelet(mac) { cmd ->
            if (cmd[0].toInt() == 0x01) listOf(byteArrayOf(0x01, 0)) else emptyList()
        }
        val fragment = openDeviceTab(bracelet)
        // The re-add dialog is a child of the Device fragment and is found by its tag.
        val reset = fragment.childFragmentManager.findFragmentByTag("reSetDialog") as DialogFragment
        assertTrue(reset.dialog!!.isShowing)
        // A refused password leaves the link state at the check prompt.
        assertEquals(main.getString(R.string.device_check_state), text(R.id.mTvConnectState))

        // "Add again" lists this very bracelet, so it can be added with its new password
        (reset.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        FakeBracelet.run(100)
        // AddDeviceActivity is built from the intent that MainActivity started, because
        // Robolectric does not launch it by itself.
        val add = Robolectric.buildActivity(AddDeviceActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        FakeBracelet.run(100)
        // After the fake advertises, the add list must hold exactly this one bracelet.
        bracelet.advertise(-50)
        FakeBracelet.run(100)
        assertEquals(1, add.findViewById<RecyclerView>(R.id.mRecyclerView).adapter!!.itemCount)
    }
}
