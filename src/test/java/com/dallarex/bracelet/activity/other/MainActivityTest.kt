/*
 * Starts MainActivity with the fake BLE service bound and checks which of the three tab fragments
 * is visible as the radio buttons are clicked, then checks the double back press. Fragments are
 * looked up by their class-name tags and count as shown when present and not hidden. The second
 * back press ends the process through System.exit, so a SecurityManager that throws on exit is
 * installed just for that call and the previous manager is restored afterwards.
 */
package com.dallarex.bracelet.activity.other

import android.os.Looper
import android.widget.RadioButton
import app.repository.base.DatabaseManager
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.about.AboutFragment
import com.dallarex.bracelet.activity.check.fragment.CheckFragment
import com.dallarex.bracelet.activity.device.fragment.DeviceFragment
import com.dallarex.ble.common.ble.BluetoothLeService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testutil.FakeBracelet
import java.security.Permission

/** The Check tab first, tabs switch, back twice within 2 s exits, the BLE service is bound. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A private SecurityException subclass, so it propagates out of System.exit and can be told
     * apart from any other security error.
     */
    private class ExitCalled : SecurityException()

    @Test
    fun tabsSwitchAndBackTwiceExits() {
        /**
         * The database is initialised before MainActivity starts, as in the other tests that open
         * it.
         */
        DatabaseManager.getInstance().initDataBase(RuntimeEnvironment.getApplication())
        FakeBracelet.bindService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragments = activity.supportFragmentManager
        fun shown() = listOf(CheckFragment::class, DeviceFragment::class, AboutFragment::class)
            .filter { fragments.findFragmentByTag(it.java.name)?.isHidden == false }.map { it.java }
        assertEquals(listOf(CheckFragment::class.java), shown())
        /**
         * Starting MainActivity also starts BluetoothLeService, which is recorded as the next
         * started service.
         */
        assertEquals(BluetoothLeService::class.java.name,
            shadowOf(activity).nextStartedService.component?.className)

        activity.findViewById<RadioButton>(R.id.mRBDevice).performClick()
        /**
         * Fragment transactions run on the main looper, so it is idled before checking which tab
         * shows.
         */
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(DeviceFragment::class.java), shown())
        activity.findViewById<RadioButton>(R.id.mRBAbout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AboutFragment::class.java), shown())

        /**
         * The first press only warns with a toast and does not finish the activity.
         */
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.toast_exit_app), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        val securityManager = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so installing the manager and later restoring
            // the old one are allowed.
            override fun checkPermission(perm: Permission?) = Unit
            // Exit throws instead of stopping the JVM, so control returns to the test.
            override fun checkExit(status: Int) = throw ExitCalled()
        })
        try {
            activity.onBackPressed()
            // Reached only if onBackPressed returned without calling System.exit.
            throw AssertionError("the second back press within 2 s did not exit")
        } catch (expected: ExitCalled) {
            // The activity is already finishing when exit is called.
            assertTrue(activity.isFinishing)
        } finally {
            System.setSecurityManager(securityManager)
        }
    }
}
