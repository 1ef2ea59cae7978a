/*
 * Robolectric tests for the check tab of MainActivity. Each test seeds person.db with two people,
 * grants location and Bluetooth permissions, turns Bluetooth and location on, binds the fake
 * bracelet service and starts MainActivity. Fake advertisements are then fed in with the main
 * looper idled. The tab's title count, visible rows and stored records are read back. Records
 * reach BraceletDeviceRepository only once runRecordService has run the queued service starts, so
 * storedTemperatures runs it before loading.
 */
package com.dallarex.bracelet.activity.check.fragment

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.repository.BraceletDeviceRepository
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.check.CheckSettingActivity
import com.dallarex.bracelet.activity.check.openDatabases
import com.dallarex.bracelet.activity.check.runRecordService
import com.dallarex.bracelet.activity.check.waitFor
import com.dallarex.bracelet.activity.other.MainActivity
import com.dallarex.bracelet.entity.db.Person
import com.dallarex.bracelet.utils.SPUtils
import com.dallarex.bracelet.view.ItemSettingView
import com.dallarex.bracelet.view.ToolbarTitleView
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import testutil.FakeBracelet

@RunWith(RobolectricTestRunner::class)
class CheckFragmentTest {

    /**
     * Every controller a test starts, kept so close() can pause, stop and destroy them newest
     * first.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    private lateinit var main: MainActivity

    /**
     * The tab is found by a tag equal to the fragment's class name. These getters look the views
     * up again on every access instead of caching them.
     */
    private val tab get() = main.supportFragmentManager.findFragmentByTag(CheckFragment::class.java.name)!!.requireView()
    private val toolbar get() = tab.findViewById<ToolbarTitleView>(R.id.mToolBarTitleView)
    private val title get() = toolbar.titleView.text.toString()
    private val list get() = tab.findViewById<RecyclerView>(R.id.mRecyclerView)

    @Before
    fun openCheckTab() {
        // the RxBus subscription is made on the io scheduler: make it immediate
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // The majors and minors (2/5 and 3/6) match the advertisements below. That match is how
        // the rows come to read Acme-Ward-Ann and Acme-Lab-Bob.
        openDatabases(Person(1, 2, 5, "Acme", "Ward", "Ann"), Person(1, 3, 6, "Acme", "Lab", "Bob"))
        // Permissions, adapter and location state are set before start(), because setup() runs the
        // whole activity lifecycle at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            .setLocationEnabled(true)
        // Bound before MainActivity starts, so the fake service is already in place during
        // setup().
        FakeBracelet.bindService()
        main = start(MainActivity::class.java)
    }

    @After
    fun close() {
        // Reversed so activities opened later, such as CheckSettingActivity, close before
        // MainActivity. reset() removes the io scheduler override so it does not leak into the
        // next test.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        RxJavaPlugins.reset()
    }

    private fun <T : android.app.Activity> start(type: Class<T>, intent: android.content.Intent? = null): T {
        // setup() runs create through resume. The idle then drains work the lifecycle posted, so
        // the returned activity shows its first state.
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers += controller
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /** One AXA_TRACK advertisement with 0xFF manufacturer data, as the bracelet sends it. */
    private fun advertise(mac: String, major: Int, minor: Int, temperature: Float) {
        FakeBracelet(mac).advertise(-60, FakeBracelet.scanRecord("AXA_TRACK",
            FakeBracelet.braceletData(temperature = temperature, major = major, minor = minor)))
        // Idling delivers the scan result to the tab before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rows(): List<String> {
        val exactly = View.MeasureSpec.EXACTLY
        // The list is measured and laid out at 1080x1920 by hand, because children exist only
        // after layout. childCount then counts just the bound rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            // Only visible fields are joined, so a hidden field drops out. A row then reads like
            // "Acme-Ward-Ann 38.2℃ 80%".
            listOf(R.id.deviceNumber, R.id.temperature, R.id.power, R.id.recordTime)
                .map { id -> it.findViewById<TextView>(id) }.filter { it.visibility == View.VISIBLE }
                .joinToString(" ") { it.text }
        }
    }

    private fun storedTemperatures(): List<Float> {
        // Records are written by the service, so its queued starts must run before the repository
        // is loaded. The result is sorted, so order of arrival does not matter.
        runRecordService()
        return BraceletDeviceRepository.getInstance().loadAll().map { it.temperature }.sorted()
    }

    @Test
    fun braceletsAreListedNamedCountedRecordedAndCleared() {
        advertise("AA:BB:CC:00:00:01", 2, 5, 38.20f)
        waitFor("first row") { title == "Detection(1)" }
        advertise("AA:BB:CC:00:00:02", 3, 6, 36.50f)
        waitFor("second row") { title == "Detection(2)" }
        assertEquals(listOf("Acme-Ward-Ann 38.2℃ 80%", "Acme-Lab-Bob 36.5℃ 80%"), rows())
        // Only 38.2 is stored: 36.5 is listed but lies below the 37.3℃ default threshold that the
        // settings test reads.
        assertEquals(listOf(38.2f), storedTemperatures())

        // The left toolbar text clears the list. Its adapter count drops to 0.
        toolbar.leftTextView.performClick()
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun thresholdIsInclusiveAndARepeatedBraceletCountsOnce() {
        advertise("AA:BB:CC:00:00:01", 2, 5, 37.30f)
        waitFor("row") { title == "Detection(1)" }
        // The same MAC and minor again adds no row, so the count stays one until the second
        // bracelet arrives.
        advertise("AA:BB:CC:00:00:01", 2, 5, 37.30f)
        advertise("AA:BB:CC:00:00:02", 3, 6, 37.29f)
        waitFor("second row") { title == "Detection(2)" }
        assertEquals(2, list.adapter!!.itemCount)
        // 37.3 is stored because a value equal to the threshold counts. 37.29 is listed but not
        // stored.
        assertEquals(listOf(37.3f), storedTemperatures())
    }

    @Test
    fun thresholdSetInSettingsIsValidatedSavedAndApplied() {
        advertise("AA:BB:CC:00:00:01", 2, 5, 36f)
        waitFor("row") { title == "Detection(1)" }
        toolbar.rightTextView.performClick()
        // nextStartedActivity is the intent fired by the right toolbar tap, so the settings screen
        // opens with exactly what MainActivity sent.
        val settings = start(CheckSettingActivity::class.java, shadowOf(main).nextStartedActivity)
        val item = settings.findViewById<ItemSettingView>(R.id.mTvWarningTemp)
        assertEquals("37.3℃", item.content)

        // Confirming closes the dialog, so each entry clicks the item again to reopen the dialog
        // tagged tempDialog.
        fun enter(text: String) {
            item.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val view = (settings.supportFragmentManager.findFragmentByTag("tempDialog") as
                androidx.fragment.app.DialogFragment).requireView()
            view.findViewById<TextView>(R.id.mEtContent).text = text
            view.findViewById<View>(R.id.mTvConfirm).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Non-numeric input only shows a toast; the shown threshold stays at 37.3℃.
        enter("abc")
        assertEquals("Please enter a valid temperature", ShadowToast.getTextOfLatestToast())
        assertEquals("37.3℃", item.content)

        enter("38.5")
        assertEquals("38.5℃", item.content)
        // The new threshold is saved in SharedPreferences under SP_WARNING_TEMPERATURE.
        assertEquals(38.5f, SPUtils.getFloat("SP_WARNING_TEMPERATURE", 0f))
        // Saving a new threshold also empties the check list, so the title count returns to 0.
        waitFor("list cleared") { title == "Detection(0)" && list.adapter!!.itemCount == 0 }

        advertise("AA:BB:CC:00:00:02", 3, 6, 38f)
        waitFor("row") { title == "Detection(1)" }
        // 38 is below the new 38.5 threshold, so the bracelet is listed but nothing is stored.
        assertEquals(emptyList<Float>(), storedTemperatures())
    }
}
