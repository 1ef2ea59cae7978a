/*
 * Checks the statement dialog that WelcomeActivity shows on a first start, under the zh resource
 * qualifier. startWithStatement points the database server at an unreachable address, starts the
 * activity and idles 300 ms of main-looper time so the dialog fragment is shown. Confirming must
 * store SP_SHOW_AUTHORIZE as false and lead to MainActivity, which is waited for in real time.
 * Cancelling must finish the activity and leave the flag unwritten.
 */
package com.dallarex.bracelet.activity.other

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dallarex.bracelet.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** The first start shows the statement dialog; confirm goes on to MainActivity, cancel closes the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh")
class WelcomeActivityTest {

    private fun startWithStatement(): Pair<ActivityController<WelcomeActivity>, AlertDialog> {
        // Nothing listens on this port of this machine: the database server cannot be reached.
        SPUtils.put("SP_DB_SERVER", "http://127.0.0.1:9")
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        // 300 ms of looper time let the dialog fragment be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val fragment = controller.get().supportFragmentManager.findFragmentByTag("StatementDialog") as DialogFragment
        return controller to fragment.dialog as AlertDialog
    }

    @Test
    fun confirmIsRememberedAndOpensMain() {
        val (controller, dialog) = startWithStatement()
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Read with a default of true, so false proves the flag was written.
        assertFalse(SPUtils.getBoolean("SP_SHOW_AUTHORIZE", true))
        val app = shadowOf(controller.get().application)
        // MainActivity starts only after work that runs off the main thread, so the loop idles and
        // sleeps for up to 20 s of wall time.
        val deadline = System.currentTimeMillis() + 20_000
        while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
        // WelcomeActivity finishes once it has started MainActivity.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun cancelClosesTheApp() {
        val (controller, dialog) = startWithStatement()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().isFinishing)
        // Still reads the default true, so cancelling writes nothing.
        assertTrue(SPUtils.getBoolean("SP_SHOW_AUTHORIZE", true))
    }
}
