/*
 * Opens MainActivity on its About tab and taps each row. It checks the WebActivity intent each tap
 * starts and that the page it names exists in assets. The default test locale gives the English
 * pages. A second test runs with Chinese resources, where the page paths change and the agreement
 * row appears.
 */
package com.dallarex.bracelet.activity.about

import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import app.repository.base.DatabaseManager
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.other.MainActivity
import com.dallarex.bracelet.activity.other.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.FakeBracelet

/** The About tab shows the version name and opens its pages (from assets) in WebActivity. */
@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun openAboutTab(): MainActivity {
        // The database and the fake BLE service binding are set up before MainActivity is built.
        DatabaseManager.getInstance().initDataBase(app)
        FakeBracelet.bindService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<RadioButton>(R.id.mRBAbout).performClick()
        // Idling runs the work the tab switch posted, so the About views exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Taps the row and returns the page WebActivity is asked to show, checking it is in assets. */
    private fun open(activity: MainActivity, row: Int, title: Int): String {
        activity.findViewById<View>(row).performClick()
        // nextStartedActivity hands out each started intent once, so every call sees only the
        // latest tap.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component?.className)
        assertEquals(activity.getString(title), intent.getStringExtra("title"))
        val url = intent.getStringExtra("url")!!
        assertTrue(app.assets.open(url.substringAfter("android_asset/")).readBytes().isNotEmpty())
        return url
    }

    @Test
    fun versionAndPages() {
        val activity = openAboutTab()
        // The label and the version name 1.0.0 sit on separate lines.
        assertEquals("Version\n1.0.0", activity.findViewById<TextView>(R.id.mTvVersion).text.toString())
        assertEquals("file:///android_asset/bracelet/en/introduce.html", open(activity, R.id.mItemDescribe, R.string.tv_use_document))
        assertEquals("file:///android_asset/problem_en.html", open(activity, R.id.mItemProblem, R.string.tv_common_problem))
        // In English, the agreement row is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mItemAgreement).visibility)
    }

    /**
     * The zh qualifier selects Chinese resources.
     */
    @Test
    @Config(qualifiers = "zh")
    fun chineseAddsTheAgreement() {
        val activity = openAboutTab()
        assertEquals("file:///android_asset/bracelet/zh/introduce.html", open(activity, R.id.mItemDescribe, R.string.tv_use_document))
        assertEquals("file:///android_asset/problem_zh.html", open(activity, R.id.mItemProblem, R.string.tv_common_problem))
        assertEquals("file:///android_asset/statement.html", open(activity, R.id.mItemAgreement, R.string.title_statement))
    }
}
