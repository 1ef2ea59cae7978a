package com.dallarex.bracelet.activity.check

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.repository.BraceletDeviceRepository
import com.dallarex.bracelet.R
import com.dallarex.bracelet.adapter.DeviceAdapter
import com.dallarex.bracelet.entity.db.Person
import com.dallarex.bracelet.view.ToolbarTitleView
import com.yanzhenjie.recyclerview.SwipeMenuLayout
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import jxl.Workbook
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AbnormalPersonActivityTest {

    private lateinit var activity: AbnormalPersonActivity
    private val list get() = activity.findViewById<SwipeRecyclerView>(R.id.mRecyclerView)
    private val adapter get() = list.originAdapter as DeviceAdapter

    private fun rowText(position: Int): String {
        val exactly = android.view.View.MeasureSpec.EXACTLY
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, exactly),
            android.view.View.MeasureSpec.makeMeasureSpec(1920, exactly))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
            .findViewById<TextView>(R.id.deviceNumber).text.toString()
    }

    private fun sheet(item: String) {
        activity.findViewById<ToolbarTitleView>(R.id.mToolBarTitleView).rightImageView.performClick()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val views = ArrayList<android.view.View>()
        root.findViewsWithText(views, item, android.view.View.FIND_VIEWS_WITH_TEXT)
        views.first { it is TextView && it.text == item }.performClick()
    }

    private fun confirm(tag: String) {
        val dialog = waitForDialog(tag)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun waitForDialog(tag: String): androidx.appcompat.app.AlertDialog {
        var found: androidx.appcompat.app.AlertDialog? = null
        waitFor(tag) {
            found = (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog
                as? androidx.appcompat.app.AlertDialog
            found?.isShowing == true
        }
        return found!!
    }

    /** Exports through the sheet, shares, and reads the shared sheet back. Returns its data rows. */
    private fun exportAndShare(item: String): Int {
        sheet(item)
        confirm("savePathDialog")
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.dallarex.bracelet.fileProvider", uri.authority)
        activity.supportFragmentManager.findFragmentByTag("savePathDialog")?.let {
            activity.supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        assertEquals("external_files", uri.pathSegments[0])
        val book = Workbook.getWorkbook(java.io.File(activity.getExternalFilesDir(""), uri.lastPathSegment!!))
        return book.getSheet(0).rows - 1
    }

    @Test
    fun recordsPageDeleteExportShareAndClear() {
        openDatabases(Person(1, 2, 0, "Acme", "Ward", "Ann"))
        val earlier = Date(System.currentTimeMillis() - 86_400_000L * 2)
        BraceletDeviceRepository.getInstance().saveAll(
            (0 until 65).map { record("t$it", it, 37.5f, Date()) } +
                (0 until 5).map { record("y$it", 100 + it, 38f, earlier) })
        provideBleService()
        activity = Robolectric.buildActivity(AbnormalPersonActivity::class.java).setup().get()
        waitFor("first page") { adapter.data.size == 60 }
        assertEquals("Acme-Ward-Ann", rowText(0))
        assertEquals("No.00001-00002-00001", rowText(1))

        adapter.loadMoreModule.loadMoreToLoading()
        waitFor("second page") { adapter.data.size == 70 }

        rowText(0)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView as SwipeMenuLayout
        row.findViewById<android.view.View>(R.id.swipe_right).let {
            ((it as android.view.ViewGroup).getChildAt(0)).performClick()
        }
        assertEquals(69, adapter.data.size)
        assertEquals(69, BraceletDeviceRepository.getInstance().loadAll().size)

        assertEquals(64, exportAndShare("Export today"))
        assertEquals(69, exportAndShare("Export all"))

        sheet("Delete all")
        confirm("deleteDialog")
        assertEquals(0, adapter.data.size)
        assertEquals(0, BraceletDeviceRepository.getInstance().loadAll().size)
    }
}
