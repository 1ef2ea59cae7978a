/*
 * Runs TeLinkOtaActivity against a FakeBracelet and a local TestServer that serves the firmware
 * over HTTP. open connects the fake through the bound fake service, then starts the activity with
 * the bracelet address and a FirVersion pointing at the server. download taps the button and waits
 * in real time, because the HTTP download runs off the main thread, while also advancing fake
 * time. The expected packets are rebuilt with FirmwareSender from the same 40 bytes, so the writes
 * are checked against that class's output rather than against hard-coded packets.
 */
package com.dallarex.bracelet.activity.device.ota

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.model.FirmwareSender
import com.dallarex.bracelet.R
import com.dallarex.bracelet.entity.data.FirVersion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import testutil.FakeBracelet
import testutil.TestServer
import java.util.UUID

/** Firmware bytes go to the bracelet as 20-byte packets, each sent after the bracelet answered the one before. */
@RunWith(RobolectricTestRunner::class)
class TeLinkOtaActivityTest {

    /**
     * 40 bytes of distinct values (0, 3, 6, ...), which make three data packets below.
     */
    private val firmware = ByteArray(40) { (it * 3).toByte() }

    /**
     * One server per test instance; JUnit creates a new instance for each test, and stopServer
     * closes the server after each one.
     */
    private val server = TestServer()

    @After
    fun stopServer() = server.close()

    private fun open(bracelet: FakeBracelet): TeLinkOtaActivity {
        // Adds these UUIDs to the fake's services before it connects.
        bracelet.addService(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912"),
            UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12"))
        FakeBracelet.bindService().connect(bracelet.mac)
        FakeBracelet.run(500)
        val app = RuntimeEnvironment.getApplication()
        val extras = Bundle().apply {
            putString("deviceMac", bracelet.mac)
            // Only the URL of this FirVersion points at the test server.
            putParcelable("mVersion", FirVersion("1.0", "2.0", server.url + "/fw.bin"))
        }
        // The extras travel inside a bundle stored under the key bundle.
        val activity = Robolectric.buildActivity(TeLinkOtaActivity::class.java,
            Intent(app, TeLinkOtaActivity::class.java).putExtra("bundle", extras)).setup().get()
        FakeBracelet.run(100)
        return activity
    }

    /** Taps download and runs until the bracelet is written to, or the download failed. */
    private fun download(activity: TeLinkOtaActivity, bracelet: FakeBracelet) {
        val before = bracelet.written.size
        val toasts = ShadowToast.shownToastCount()
        activity.findViewById<View>(R.id.mBtnDownload).performClick()
        // Waits up to 10 s of wall time for either the first write to the bracelet or a new toast,
        // whichever shows how the download ended.
        val deadline = System.currentTimeMillis() + 10_000
        while (bracelet.written.size == before && ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            FakeBracelet.run(10)
        }
        // Then 5 s of fake time let every reply-paced packet and the final result go through.
        FakeBracelet.run(5000)
    }

    private fun update(bracelet: FakeBracelet): TeLinkOtaActivity {
        server.serve("/fw.bin", firmware)
        return open(bracelet).also { download(it, bracelet) }
    }

    private fun tip(activity: TeLinkOtaActivity) = activity.findViewById<TextView>(R.id.mTvUpdateTip).text.toString()

    @Test
    fun packetsPacedByRepliesThenSuccess() {
        val bracelet = FakeBracelet("C0:11:22:33:44:55")
        val activity = update(bracelet)
        val sender = FirmwareSender().apply { load(firmware) }
        // Two start packets, then the three data packets that FirmwareSender makes from the same
        // bytes; the sixth write is the end packet.
        val expected = listOf(byteArrayOf(0, -1), byteArrayOf(1, -1)) + List(3) { sender.nextPacket() }
        val sent = bracelet.written.takeLast(6)
        assertEquals(expected.map { it.toList() }, sent.take(5).map { it.toList() })
        // The end packet names the last packet (index 2) and its complement.
        assertEquals(listOf<Byte>(2, -1, 2, 0, -3, -1), sent[5].take(6))
        // Success shows a full bar and the success tip.
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.mProgressBar).progress)
        assertEquals(activity.getString(R.string.str_upgrade_successful), tip(activity))
    }

    @Test
    fun failsWhenTheBraceletStopsAnswering() {
        val bracelet = FakeBracelet("C0:11:22:33:44:55")
        // The link drops after the start packet: nothing answers the first data packet.
        bracelet.reply = { cmd -> if (cmd[0] == 1.toByte()) bracelet.drop(); emptyList() }
        val activity = update(bracelet)
        // With no answer, the activity must give up and show the failure tip within download's 5 s
        // run.
        assertEquals(activity.getString(R.string.str_upgrade_failed), tip(activity))
    }

    @Test
    fun aFailedDownloadCanBeTriedAgain() {
        val bracelet = FakeBracelet("C0:11:22:33:44:55")
        val activity = open(bracelet)
        // A 404 makes the first download fail with a toast, which also ends download's wait loop.
        server.serve("/fw.bin", firmware, status = 404)
        download(activity, bracelet)
        assertEquals(activity.getString(R.string.toast_down_fail), ShadowToast.getTextOfLatestToast())
        // Serving the same path again replaces the 404, and the same button then completes the
        // whole update.
        server.serve("/fw.bin", firmware)
        download(activity, bracelet)
        assertEquals(activity.getString(R.string.str_upgrade_successful), tip(activity))
    }
}
