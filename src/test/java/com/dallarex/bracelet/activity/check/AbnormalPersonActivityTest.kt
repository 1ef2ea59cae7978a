/*
 * Drives AbnormalPersonActivity over stored and bracelet-read temperature records: it pages the
 * list, deletes rows, exports .xls sheets through a share intent and clears everything. The
 * helpers lay out the list to reach row views, tap items in the toolbar's sheet dialog and confirm
 * tagged alert dialogs. They also read the shared workbook back through the content resolver. The
 * second test talks to a FakeBracelet that answers count and chunk requests, which lets the
 * activity's chunked reading, progress bar and share gate be checked.
 */
package com.dallarex.bracelet.activity.check

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.repository.BraceletDeviceRepository
import com.dallarex.bracelet.R
import com.dallarex.bracelet.adapter.DeviceAdapter
import com.dallarex.bracelet.entity.db.Person
import com.dallarex.bracelet.entity.db.SaveDevice
import com.dallarex.bracelet.view.ToolbarTitleView
import com.yanzhenjie.recyclerview.SwipeMenuLayout
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import jxl.Workbook
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testutil.FakeBracelet
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AbnormalPersonActivityTest {

    private lateinit var activity: AbnormalPersonActivity
    /**
     * Both are getters, so they always look at the current activity's list and adapter.
     */
    private val list get() = activity.findViewById<SwipeRecyclerView>(R.id.mRecyclerView)
    private val adapter get() = list.originAdapter as DeviceAdapter

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider caches its roots statically; each test has its own files directory
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun rowText(position: Int): String {
        val exactly = View.MeasureSpec.EXACTLY
        // Measuring and laying out the list binds its visible rows, so view holders exist for the
        // first positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
            .findViewById<TextView>(R.id.deviceNumber).text.toString()
    }

    private fun sheet(item: String) {
        activity.findViewById<ToolbarTitleView>(R.id.mToolBarTitleView).rightImageView.performClick()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val views = ArrayList<View>()
        // findViewsWithText matches on case-insensitive containment, so the exact-text check picks
        // the intended item.
        root.findViewsWithText(views, item, View.FIND_VIEWS_WITH_TEXT)
        views.first { it is TextView && it.text == item }.performClick()
    }

    private fun confirm(tag: String) {
        var dialog: AlertDialog? = null
        waitFor(tag) {
            // The lookup repeats until the fragment's AlertDialog is showing. Then its positive
            // button is tapped and the looper idled so the result runs.
            dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog as? AlertDialog
            dialog?.isShowing == true
        }
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Exports through the sheet, shares, and reads the shared sheet back. Returns its data rows. */
    private fun exportAndShare(item: String): Int {
        sheet(item)
        return shareAndRead()
    }

    /** Confirms the save-path dialog and reads the .xls the share intent points at: its data rows. */
    private fun shareAndRead(): Int {
        confirm("savePathDialog")
        val chooser = shadowOf(activity).nextStartedActivity
        // The started activity is a chooser that wraps the ACTION_SEND intent.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.dallarex.bracelet.fileProvider", uri.authority)
        activity.supportFragmentManager.findFragmentByTag("savePathDialog")?.let {
            // Removing the finished dialog leaves no fragment under that tag, so the next export's
            // confirm waits for its own dialog.
            activity.supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        val book = activity.contentResolver.openInputStream(uri)!!.use { Workbook.getWorkbook(it) }
        // Row 0 of the sheet is a header, so the data rows are the row count minus 1.
        return book.getSheet(0).rows - 1
    }

    @Test
    fun recordsPageDeleteExportShareAndClear() {
        openDatabases(Person(1, 2, 0, "Acme", "Ward", "Ann"))
        val earlier = Date(System.currentTimeMillis() - 86_400_000L * 2)
        // There are 65 records from today with minors 0 to 64 and 5 from two days ago with minors
        // 100 to 104, 70 in all.
        BraceletDeviceRepository.getInstance().saveAll(
            (0 until 65).map { record("t$it", it, 37.5f, Date()) } +
                (0 until 5).map { record("y$it", 100 + it, 38f, earlier) })
        FakeBracelet.bindService()
        activity = Robolectric.buildActivity(AbnormalPersonActivity::class.java).setup().get()
        // Pages hold 60 rows.
        waitFor("first page") { adapter.data.size == 60 }
        // Minor 0 matches the stored person and shows the names. Minor 1 does not, so it shows
        // company, major and minor padded to five digits.
        assertEquals("Acme-Ward-Ann", rowText(0))
        assertEquals("No.00001-00002-00001", rowText(1))

        // The list is laid out again so that row 0's view holder is bound before the row is
        // swiped.
        rowText(0)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView as SwipeMenuLayout
        // The first button of the right swipe menu deletes the row from both the adapter and the
        // database, taking the count from 70 to 69.
        row.findViewById<ViewGroup>(R.id.swipe_right).getChildAt(0).performClick()
        assertEquals(59, adapter.data.size)
        assertEquals(69, BraceletDeviceRepository.getInstance().loadAll().size)

        // The next page follows the rows shown: the deleted row moves no record past it.
        adapter.loadMoreModule.loadMoreToLoading()
        // The second page adds the remaining 10 rows to the 59 shown.
        waitFor("second page") { adapter.data.size == 69 }

        // Today's export holds 65 minus the deleted row, so 64; the full export holds all 69.
        assertEquals(64, exportAndShare("Export today"))
        assertEquals(69, exportAndShare("Export all"))

        sheet("Delete all")
        confirm("deleteDialog")
        assertEquals(0, adapter.data.size)
        assertEquals(0, BraceletDeviceRepository.getInstance().loadAll().size)
    }

    @Test
    fun braceletRecordsAreReadInChunksOf60AndSharedOnceAllAreRead() {
        openDatabases(Person(1, 2, 5, "Acme", "Ward", "Ann"))
        val chunks = ArrayList<String>()
        val bracelet = FakeBracelet("C0:11:22:33:44:55") { cmd ->
            when (cmd[0].toInt()) {
                // The count reply 0, 130 announces 130 records.
                0x33 -> listOf(byteArrayOf(0x33, 0, 130.toByte()))
                0x31 -> {
                    // The start is read high byte first from bytes 1 and 2 and the count from byte
                    // 4, matching the layout readChunk writes.
                    val start = (cmd[1].toInt() and 0xFF) * 256 + (cmd[2].toInt() and 0xFF)
                    val count = cmd[4].toInt()
                    // Each request is logged as start+count and answered with one record per
                    // index, then a closing 0xFF packet carrying the count. Every record reads
                    // 24-03-10 08:30, 37.50, company 1, major 2, with minor equal to its index mod
                    // 200, so all 130 minors differ.
                    chunks += "$start+$count"
                    (start until start + count).map {
                        byteArrayOf(0x31, 1, 1, 24, 3, 10, 8, 30, 37, 50, 0, 1, 0, 2, (it % 200).toByte())
                    } + listOf(byteArrayOf(0x31, 0xFF.toByte(), count.toByte()))
                }
                else -> emptyList()
            }
        }
        // The bracelet is connected and the fake clock run before the activity is built.
        FakeBracelet.bindService().connect(bracelet.mac)
        FakeBracelet.run(1000)
        // The SaveDevice extra carries the bracelet's MAC and the ids company 1, major 2, minor 5.
        val intent = Intent(RuntimeEnvironment.getApplication(), AbnormalPersonActivity::class.java)
            .putExtra("saveDevice", SaveDevice(bracelet.mac, "AXA_TRACK", "123456", 1, 2, 5))
        activity = Robolectric.buildActivity(AbnormalPersonActivity::class.java, intent).setup().get()
        val share = activity.findViewById<ToolbarTitleView>(R.id.mToolBarTitleView).rightImageView
        FakeBracelet.run(100)
        share.performClick()
        // Sharing before all chunks are read only shows this toast.
        assertEquals("Please wait until all records are read", ShadowToast.getTextOfLatestToast())
        bracelet.spacing = 0 // the later chunks' packets arrive together

        FakeBracelet.run(4000)
        // The 130 records are requested as 60, 60 and the remaining 10.
        assertEquals(listOf("0+60", "60+60", "120+10"), chunks)
        assertEquals(130, adapter.data.map { it.minorID }.distinct().size)
        val progress = activity.findViewById<ProgressBar>(R.id.mProgressBar)
        // Progress counts chunks, so it stands at three of three.
        assertEquals(3 to 3, progress.progress to progress.max)
        val canvas = Canvas()
        progress.draw(canvas)
        // The bar draws its percentage as text.
        assertEquals("100%", shadowOf(canvas).getDrawnTextEvent(0).text)
        // Row 5 holds minor 5, the stored person's id.
        assertEquals("Acme-Ward-Ann", rowText(5))
        val time = list.findViewHolderForAdapterPosition(5)!!.itemView.findViewById<TextView>(R.id.recordTime)
        // Records read from the bracelet show their time as month-day hour:minute.
        assertEquals("03-10 08:30" to View.VISIBLE, time.text.toString() to time.visibility)
        share.performClick()
        // Once every chunk is in, sharing exports all 130 records.
        assertEquals(130, shareAndRead())
    }
}
