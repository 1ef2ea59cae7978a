/*
 * Opens WebActivity the way callers do, through WebActivity.start from a plain activity, and
 * builds it from the intent that start recorded. The title view and the WebView's last loaded URL
 * are checked. Page progress is then fed straight into the installed WebChromeClient to check that
 * the bar shows intermediate values and hides at 100.
 */
package com.dallarex.bracelet.activity.other

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import com.dallarex.bracelet.R
import com.dallarex.bracelet.view.ToolbarTitleView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** WebActivity.start shows the title, loads the page and hides the progress bar at 100. */
@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    @Test
    fun titlePageAndProgress() {
        val app = RuntimeEnvironment.getApplication()
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        WebActivity.start(caller, "file:///android_asset/problem_en.html", "Common problems")
        // The start intent is taken from the application's queue, where Robolectric records the
        // activities the caller started.
        val activity = Robolectric.buildActivity(WebActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        assertEquals("Common problems", activity.findViewById<ToolbarTitleView>(R.id.mToolbarTitleView).titleView.text.toString())
        val web = shadowOf(activity.webView)
        assertEquals("file:///android_asset/problem_en.html", web.lastLoadedUrl)
        val progressBar = activity.findViewById<ProgressBar>(R.id.mProgressBar)
        // Calls the activity's own chrome client, as the WebView would while loading.
        web.webChromeClient.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)
        web.webChromeClient.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
    }
}
