/*
 * Shared setup for the device settings tests. openScreen seeds person.db, connects the fake
 * bracelet and only then starts the screen for savedDevice, so its first queries reach a connected
 * device. The other helpers tap the toolbar, check the latest toast and list the command codes
 * written to a bracelet.
 */
package com.dallarex.bracelet.activity.device

import android.app.Activity
import android.content.Intent
import android.view.View
import app.repository.PersonRepository
import app.repository.base.DatabaseManager
import com.dallarex.bracelet.R
import com.dallarex.bracelet.entity.db.Person
import com.dallarex.bracelet.entity.db.SaveDevice
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import testutil.FakeBracelet

/** The saved bracelet the Device tab hands to its settings screens. */
val savedDevice = SaveDevice("C0:11:22:33:44:55", "AXA_TRACK", "123456", 1, 2, 3)

/**
 * Opens the databases as WelcomeActivity does (person.db holding the given people), connects the
 * bracelet as the Device tab leaves it, and opens the screen for savedDevice.
 */
fun <T : Activity> openScreen(type: Class<T>, bracelet: FakeBracelet, vararg people: Person): T {
    val app = RuntimeEnvironment.getApplication()
    DatabaseManager.getInstance().initDataBase(app)
    // person.db is emptied first, so names come only from the people passed in.
    PersonRepository.getInstance().deleteAll()
    PersonRepository.getInstance().saveAll(people.toList())
    // The connection is made before the activity exists, and run(500) lets it complete.
    FakeBracelet.bindService().connect(bracelet.mac)
    FakeBracelet.run(500)
    val activity = Robolectric.buildActivity(type, Intent(app, type).putExtra("saveDevice", savedDevice)).setup().get()
    // The screen's first queries and their replies are processed before the activity is returned.
    FakeBracelet.run(200)
    return activity
}

fun Activity.tapToolbarRight() {
    findViewById<View>(R.id.right).performClick()
    // The run lets the command sent by the tap and its reply complete before the caller checks.
    FakeBracelet.run(200)
}

/**
 * Only the latest toast is compared, so earlier toasts in the same test are not checked.
 */
fun Activity.assertToast(id: Int) = org.junit.Assert.assertEquals(getString(id), ShadowToast.getTextOfLatestToast())

/** The code bytes of every command the bracelet got. */
val FakeBracelet.codes get() = written.map { it[0].toInt() }
