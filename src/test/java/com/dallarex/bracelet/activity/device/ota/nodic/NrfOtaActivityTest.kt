/*
 * Walks NrfOtaActivity through a Nordic DFU update with a FakeBracelet and a local TestServer.
 * openAndDownload connects the fake, starts the activity through NrfOtaActivity.start from a plain
 * caller activity, taps download and then waits in real time until the given condition holds or 10
 * s pass. Later steps are driven by the fake clock and by LocalBroadcastManager broadcasts using
 * the actions and extras that DfuBaseService defines, addressed to the bootloader address. This
 * lets the activity's progress and error handling be checked without a real DFU run.
 */
package com.dallarex.bracelet.activity.device.ota.nodic

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dallarex.bracelet.R
import com.dallarex.bracelet.entity.data.FirVersion
import com.dallarex.bracelet.entity.db.SaveDevice
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testutil.FakeBracelet
import testutil.TestServer
import java.io.File

/** The firmware zip is downloaded, the OTA command written and DfuService started for the bootloader address. */
@RunWith(RobolectricTestRunner::class)
class NrfOtaActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so each test gets its own fake bracelet.
     */
    private val bracelet = FakeBracelet("C0:11:22:33:44:55")

    private fun openAndDownload(server: TestServer, until: (NrfOtaActivity) -> Boolean): NrfOtaActivity {
        FakeBracelet.bindService().connect(bracelet.mac)
        FakeBracelet.run(500)
        // A plain activity acts as the caller that start launches from; the intent it records is
        // then used to build NrfOtaActivity.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        NrfOtaActivity.start(caller, SaveDevice(bracelet.mac, "AXA_TRACK", "123456", 1, 2, 3),
            FirVersion("1.0", "2.0", server.url + "/ota.zip"))
        val activity = Robolectric.buildActivity(NrfOtaActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        FakeBracelet.run(200)
        activity.findViewById<View>(R.id.mBtnDownload).performClick()
        // The zip download runs off the main thread over real HTTP, so wall time must pass; each
        // round also advances fake time.
        val deadline = System.currentTimeMillis() + 10_000
        while (!until(activity) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            FakeBracelet.run(10)
        }
        return activity
    }

    @Test
    fun downloadCommandAndDfu(): Unit = TestServer().use { server ->
        val zip = ByteArray(3000) { it.toByte() }
        server.serve("/ota.zip", zip)
        val activity = openAndDownload(server) { it.findViewById<View>(R.id.mLinProgress).visibility == View.VISIBLE }
        FakeBracelet.run(500)
        // Once the download shows progress, the last write must be the single-byte OTA command
        // 0x70.
        assertArrayEquals(byteArrayOf(0x70), bracelet.written.last())

        // The DfuService start is expected within 6 s of fake time after the command.
        FakeBracelet.run(6000)
        // Drains the started services one by one until the DfuService intent appears; first throws
        // if none was started, which fails the test.
        val dfu = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == DfuService::class.java.name }
        // The bootloader address is the bracelet's address with the last byte one higher: 55
        // becomes 56.
        assertEquals("C0:11:22:33:44:56", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertArrayEquals(zip, File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)!!).readBytes())

        // A completed-progress broadcast for the bootloader address must end on the success tip.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(DfuBaseService.BROADCAST_PROGRESS)
            .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:11:22:33:44:56"))
        FakeBracelet.run(100)
        assertEquals(activity.getString(R.string.ota_success), activity.findViewById<TextView>(R.id.mTvUpdateTip).text.toString())
    }

    @Test
    fun failedUpdateLetsTheUserTryAgain(): Unit = TestServer().use { server ->
        server.serve("/ota.zip", ByteArray(3000))
        val activity = openAndDownload(server) { it.findViewById<View>(R.id.mLinProgress).visibility == View.VISIBLE }
        val button = activity.findViewById<Button>(R.id.mBtnDownload)
        // The button stays disabled while the update runs.
        assertFalse(button.isEnabled)
        // A device-disconnected error broadcast must re-enable the button, restore its download
        // label and ask the user to try again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(DfuBaseService.BROADCAST_ERROR)
            .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
            .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER)
            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:11:22:33:44:56"))
        FakeBracelet.run(100)
        assertEquals(activity.getString(R.string.try_again_update), activity.findViewById<TextView>(R.id.mTvUpdateTip).text.toString())
        assertEquals(true to activity.getString(R.string.ota_download), button.isEnabled to button.text.toString())
    }

    @Test
    fun failedDownloadShowsToast(): Unit = TestServer().use { server ->
        val activity = openAndDownload(server) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.toast_down_fail), ShadowToast.getTextOfLatestToast())
        // The progress row is hidden again after the failed download.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mLinProgress).visibility)
    }
}
