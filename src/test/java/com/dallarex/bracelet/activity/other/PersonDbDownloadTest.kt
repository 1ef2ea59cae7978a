/*
 * Runs WelcomeActivity against a TestServer acting as the database server and waits until it
 * starts MainActivity. startAndWaitForMain stores the server URL and a local database version of 0
 * in SPUtils, then serves a version.xml announcing version 5 and the person.db URL. It then idles
 * the main looper in real time, because the download happens off the main thread. One test serves
 * a real SQLite file and checks the copy and the saved version; the other fails the file download
 * and checks that the version stays 0.
 */
package com.dallarex.bracelet.activity.other

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.dallarex.bracelet.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.TestServer
import java.io.File

/** A newer person.db on the database server is downloaded and its version saved; MainActivity opens either way. */
@RunWith(RobolectricTestRunner::class)
class PersonDbDownloadTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun startAndWaitForMain(server: TestServer) {
        // Set as after a confirmed statement, so no dialog waits for a click.
        SPUtils.put("SP_SHOW_AUTHORIZE", false)
        // Local version 0, so the server's version 5 counts as newer.
        SPUtils.put("SP_SERVICE_DB_VERSION", 0)
        SPUtils.put("SP_DB_SERVER", server.url)
        server.serve("/static/braceletDB/version.xml",
            "<update><versionName>5</versionName><versionCode>5</versionCode><url>${server.url}/person.db</url></update>".toByteArray())
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        val deadline = System.currentTimeMillis() + 20_000
        // peek leaves the intent queued, so the assertion below can still take it.
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun newerDatabaseIsDownloaded(): Unit = TestServer().use { server ->
        val source = File.createTempFile("person", ".db")
        SQLiteDatabase.openOrCreateDatabase(source, null).use {
            it.execSQL("CREATE TABLE person (id INTEGER PRIMARY KEY, companyID INTEGER, majorID INTEGER, minorID INTEGER, companyName STRING, majorName STRING, minorName STRING)")
            it.execSQL("INSERT INTO person VALUES (1, 1, 2, 3, 'Acme', 'Ward', 'Ann')")
        }
        server.serve("/person.db", source.readBytes())
        startAndWaitForMain(server)

        // The version from version.xml is saved after the successful download.
        assertEquals(5, SPUtils.getInt("SP_SERVICE_DB_VERSION", 0))
        // The copy is stored at the app's database path under the name person.db.
        SQLiteDatabase.openDatabase(app.getDatabasePath("person.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT minorName FROM person", null).use { assertEquals(true, it.moveToFirst()); assertEquals("Ann", it.getString(0)) }
        }
    }

    @Test
    fun failedDownloadStillOpensMain(): Unit = TestServer().use { server ->
        server.serve("/person.db", ByteArray(0), 503)
        startAndWaitForMain(server)
        // The failed download leaves the saved version at 0.
        assertEquals(0, SPUtils.getInt("SP_SERVICE_DB_VERSION", 0))
    }
}
