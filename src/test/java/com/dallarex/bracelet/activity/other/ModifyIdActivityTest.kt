/*
 * Checks that ModifyIdActivity sends the three entered IDs in one command and closes once the
 * bracelet confirms. The bracelet answers only command 0x60, with 0x60 1, and the screen is opened
 * through openScreen with that fake.
 */
package com.dallarex.bracelet.activity.other

import android.widget.EditText
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.device.openScreen
import com.dallarex.bracelet.activity.device.savedDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.FakeBracelet

@RunWith(RobolectricTestRunner::class)
class ModifyIdActivityTest {

    @Test
    fun idsSentAndSuccessCloses() {
        val bracelet = FakeBracelet(savedDevice.deviceMac) { cmd ->
            if (cmd[0].toInt() == 0x60) listOf(byteArrayOf(0x60, 1)) else emptyList()
        }
        val activity = openScreen(ModifyIdActivity::class.java, bracelet)
        activity.findViewById<EditText>(R.id.mEditCompanyID).setText("300")
        activity.findViewById<EditText>(R.id.mEditMajorID).setText("2")
        activity.findViewById<EditText>(R.id.mEditMinorID).setText("7")
        activity.findViewById<android.view.View>(R.id.mBtnModify).performClick()
        FakeBracelet.run(200)
        // Company 300 goes as two big-endian bytes (1 × 256 + 44), major 2 as 0 2 and minor 7 as
        // the single byte 7; single also requires this to be the only write.
        assertArrayEquals(byteArrayOf(0x60, 1, 44, 0, 2, 7), bracelet.written.single())
        // The 0x60 1 reply closes the screen.
        assertTrue(activity.isFinishing)
    }
}
