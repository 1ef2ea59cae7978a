/*
 * Robolectric test that the version row opens the OTA screen when the firmware server offers a
 * newer version. A local TestServer serves version.xml with 1.3.0, and the fake bracelet reports
 * 1.2.3. The test polls until the activity has a firVersion, then taps the row and reads the
 * FirVersion passed to NrfOtaActivity.
 */
package com.dallarex.bracelet.activity.device

import android.view.View
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.device.ota.nodic.NrfOtaActivity
import com.dallarex.bracelet.entity.data.FirVersion
import com.dallarex.bracelet.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.FakeBracelet
import testutil.TestServer

/** A newer firmware on the firmware server makes the version row open the OTA screen. */
@RunWith(RobolectricTestRunner::class)
class FirmwareCheckTest {

    @Test
    fun newerFirmwareOpensTheUpdateScreen(): Unit = TestServer().use { server ->
        server.serve("/OTA/Ble/BRACELET/NRF/version.xml",
            "<update><versionName>1.3.0</versionName><versionCode>2</versionCode><url>${server.url}/ota.zip</url></update>".toByteArray())
        SPUtils.put("SP_FIRMWARE_SERVER", server.url)
        val bracelet = FakeBracelet(savedDevice.deviceMac) { cmd ->
            if (cmd[0].toInt() == 0x50) listOf(byteArrayOf(0x50, 5) + "1.2.3".toByteArray()) else emptyList()
        }
        val activity = openScreen(DeviceSettingActivity::class.java, bracelet)
        // Real sleeps let the server thread answer, and FakeBracelet.run processes the results.
        // After ten seconds the loop gives up, and the tap below then fails the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (activity.firVersion == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            FakeBracelet.run(10)
        }
        activity.findViewById<View>(R.id.mItemVersion).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NrfOtaActivity::class.java.name, intent.component?.className)
        // The FirVersion travels inside a bundle extra named "bundle" under the key "mVersion".
        val version = intent.getBundleExtra("bundle")!!.getParcelable<FirVersion>("mVersion")!!
        assertEquals(listOf("1.2.3", "1.3.0", "${server.url}/ota.zip"),
            listOf(version.currentVersion, version.latestVersion, version.loadUrl))
    }
}
