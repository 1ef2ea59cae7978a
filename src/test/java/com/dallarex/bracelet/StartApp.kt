/*
 * Starts the app under Robolectric against a person database served from a local TestServer, then
 * follows it from the launcher to the next activity. The served database and its version.xml are
 * built first, and the server address is saved where the app reads it. The BLE service binding is
 * stubbed before the launcher activity is built. After the statement is confirmed, the test polls
 * for the next started activity, builds it, draws its window to a PNG and prints the saved
 * version.
 */
package com.dallarex.bracelet

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.repository.base.DatabaseManager
import com.dallarex.ble.common.ble.BluetoothLeService
import com.dallarex.bracelet.utils.SPUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testutil.TestServer
import java.io.File
import java.time.Duration

/**
 * The start (README): serves a person database on this machine, runs the launcher activity as the
 * host would, confirms the statement if it shows, follows the app to MainActivity, saves the screen
 * to target/screen.png and prints the database version saved.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The database server on this machine: version 5 of a person.db with DatabaseManager's person table
        val source = DatabaseManager.PersonOpenHelper(app, "served-person.db", null)
        source.writableDb.execSQL("INSERT INTO person (companyID, majorID, minorID, companyName, majorName, minorName) " +
            "VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any>(1, 2, 3, "Acme", "Ward", "Ann"))
        // Closing before the file is read makes the inserted row part of the bytes served.
        source.close()
        val server = TestServer().serve("/person.db", app.getDatabasePath("served-person.db").readBytes())
        // The version reply points its url back at this server's person.db.
        server.serve("/static/braceletDB/version.xml",
            "<update><versionName>5</versionName><versionCode>5</versionCode><url>${server.url}/person.db</url></update>".toByteArray())
        SPUtils.put("SP_DB_SERVER", server.url)
        // The host binds the app's BLE service for the activities that ask for it.
        val service = Robolectric.buildService(BluetoothLeService::class.java).create().get()
        // Any bindService call for BluetoothLeService gets the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothLeService::class.java), service.onBind(Intent()))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher class is taken from the manifest's launch intent, not named here.
        var activity: AppCompatActivity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className) as Class<AppCompatActivity>, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Every step is null-safe, so nothing is clicked when the statement is not shown.
        val statement = activity.supportFragmentManager.findFragmentByTag("StatementDialog") as DialogFragment?
        (statement?.dialog as AlertDialog?)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        var next: Intent? = null
        val deadline = System.currentTimeMillis() + 30_000
        // Each round runs looper work and lets 50 ms of real time pass, for up to 30 seconds, so
        // work off the main looper can finish and start the next activity.
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(app).nextStartedActivity
            Thread.sleep(50)
        }
        // If no activity started within the deadline, next is null and the test fails here.
        activity = Robolectric.buildActivity(
            Class.forName(next!!.component!!.className) as Class<AppCompatActivity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${activity.javaClass.simpleName} saved to target/screen.png")
        // 0 is printed when no version was saved.
        println("Person database version saved: ${SPUtils.getInt("SP_SERVICE_DB_VERSION", 0)}")
        server.close()
    }
}
