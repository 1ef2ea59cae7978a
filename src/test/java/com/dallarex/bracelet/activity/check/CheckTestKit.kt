/*
 * Shared setup for the check tests. The databases are opened and emptied first. The app then runs
 * on Robolectric's paused main looper, so a test has to drain that looper itself, and run any
 * service starts the app queued, before it can read results.
 */
package com.dallarex.bracelet.activity.check

import android.os.Looper
import app.repository.BraceletDeviceRepository
import app.repository.PersonRepository
import app.repository.base.DatabaseManager
import com.dallarex.bracelet.entity.db.BraceletDevice
import com.dallarex.bracelet.entity.db.Person
import com.dallarex.bracelet.service.RecordIntentService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Opens both databases as WelcomeActivity does, empties them and puts the given people in person.db. */
fun openDatabases(vararg people: Person) {
    // Every test starts from the same empty state because both repositories are cleared before the
    // given people are saved.
    DatabaseManager.getInstance().initDataBase(RuntimeEnvironment.getApplication())
    BraceletDeviceRepository.getInstance().deleteAll()
    PersonRepository.getInstance().deleteAll()
    PersonRepository.getInstance().saveAll(people.toList())
}


/** Runs the main looper until cond holds (work on other threads included). */
fun waitFor(what: String, cond: () -> Boolean) {
    // Ten-second budget: the loop throws an AssertionError naming what, so a missed condition
    // fails the test instead of hanging it.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling first runs main-thread work posted by other threads, so cond can see what their
        // callbacks set. The 10 ms sleep gives those threads time to post.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** Plays the system's part: runs every RecordIntentService start the app asked for. */
fun runRecordService() {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
        // nextStartedService removes the intent it returns, so each start runs once and the loop
        // ends when the queue is empty. Starts of other services are taken off the queue and never
        // run.
        val intent = app.nextStartedService ?: return
        if (intent.component?.className == RecordIntentService::class.java.name) {
            // handleIntent runs the service's work on this thread, so its records are written
            // before the caller reads the repository.
            Robolectric.buildIntentService(RecordIntentService::class.java, intent).create().handleIntent()
        }
    }
}

/**
 * Only id, minor, temperature and time vary. The type name, the 1 and 2, and the 80 that follows
 * temperature are fixed.
 */
fun record(id: String, minor: Int, temperature: Float, time: Date?) =
    BraceletDevice(id, "AXA_TRACK", null, 1, 2, minor, null, null, null, temperature, 80, time)
