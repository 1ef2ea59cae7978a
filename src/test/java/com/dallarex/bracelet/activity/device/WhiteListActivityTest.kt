/*
 * Robolectric tests of the white list screens. The list is read from the bracelet with 0x63 and
 * named from person.db. Each swipe-delete sends 0x62 with one ID and drops its own row only on a
 * successful reply. Adding from the company's majors needs a selection and sends 0x61. Adding by
 * typed ID needs a number and sends it as two bytes.
 */
package com.dallarex.bracelet.activity.device

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dallarex.bracelet.R
import com.dallarex.bracelet.entity.db.Person
import com.yanzhenjie.recyclerview.SwipeMenuLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.FakeBracelet

@RunWith(RobolectricTestRunner::class)
class WhiteListActivityTest {

    /**
     * The first three people share savedDevice's company 1: Ann and Bob under major 2 (Ward), Cid
     * under major 4 (Lab). Dan is under company 9, major 3.
     */
    private val people = arrayOf(Person(1, 2, 5, "Acme", "Ward", "Ann"), Person(1, 2, 6, "Acme", "Ward", "Bob"),
        Person(1, 4, 7, "Acme", "Lab", "Cid"), Person(9, 3, 1, "Other", "Shop", "Dan"))

    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1800)
        // findViewHolderForAdapterPosition needs the layout first. Every row fits in 1800 pixels,
        // so every position has a holder.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text() = findViewById<TextView>(R.id.text).text.toString()

    @Test
    fun listNamedFromPersonDbAndSwipeDeleteRemovesOnSuccess() {
        var deleteOk = false
        val bracelet = FakeBracelet(savedDevice.deviceMac) { cmd ->
            when (cmd[0].toInt()) {
                // The reply is a count of 3 and then three two-byte IDs: 2, 3 and 9.
                0x63 -> listOf(byteArrayOf(0x63, 3, 0, 2, 0, 3, 0, 9))
                // The delete reply is 1 only once deleteOk is set, so the first delete fails.
                0x62 -> listOf(byteArrayOf(0x62, if (deleteOk) 1 else 0))
                else -> emptyList()
            }
        }
        val activity = openScreen(WhiteListActivity::class.java, bracelet, *people)
        val list = activity.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Major 3 is another company's, so it has no name here.
        assertEquals(listOf("Ward", "No.：00003", "No.：00009"), rows(list).map { it.text() })
        assertFalse(rows(list)[0].findViewById<CheckBox>(R.id.mChkSelectState).isShown)

        fun swipeDelete(position: Int, wait: Boolean = true) {
            // The row is a SwipeMenuLayout, and the first child of its right menu is the delete
            // action.
            val row = rows(list)[position] as SwipeMenuLayout
            (row.findViewById<ViewGroup>(R.id.swipe_right).getChildAt(0)).performClick()
            if (wait) FakeBracelet.run(200)
        }
        swipeDelete(1)
        activity.assertToast(R.string.toast_delete_fail)
        // A failed delete keeps all three rows.
        assertEquals(3, list.adapter!!.itemCount)
        deleteOk = true
        // A second row is deleted before the first reply: each reply removes the row it answers.
        swipeDelete(1, wait = false)
        swipeDelete(2)
        // Each delete is 0x62 followed by the ID in two bytes: 0,3 and 0,9.
        assertArrayEquals(byteArrayOf(0x62, 0, 3), bracelet.written[bracelet.written.size - 2])
        assertArrayEquals(byteArrayOf(0x62, 0, 9), bracelet.written.last())
        activity.assertToast(R.string.toast_delete_success)
        assertEquals(listOf("Ward"), rows(list).map { it.text() })
    }

    @Test
    fun addFromCompanyMajorsNeedsASelection() {
        val bracelet = FakeBracelet(savedDevice.deviceMac) { cmd ->
            if (cmd[0].toInt() == 0x61) listOf(byteArrayOf(0x61, 1)) else emptyList()
        }
        val activity = openScreen(AddWhiteListActivity::class.java, bracelet, *people)
        val list = activity.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Only company 1's majors are offered: 2 as Ward, listed once despite two people, and 4 as
        // Lab. Dan's company 9 is left out.
        assertEquals(listOf("Ward", "Lab"), rows(list).map { it.text() })

        activity.tapToolbarRight()
        activity.assertToast(R.string.toast_submit_after_check)
        assertTrue(bracelet.written.isEmpty())

        val box = rows(list)[1].findViewById<CheckBox>(R.id.mChkSelectState)
        assertTrue(box.isShown)
        box.performClick()
        activity.tapToolbarRight()
        // The write is 0x61, a count of 1, and then major 4 as two bytes.
        assertArrayEquals(byteArrayOf(0x61, 1, 0, 4), bracelet.written.single())
        activity.assertToast(R.string.toast_add_success)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addByIdNeedsAnId() {
        val bracelet = FakeBracelet(savedDevice.deviceMac) { cmd ->
            if (cmd[0].toInt() == 0x61) listOf(byteArrayOf(0x61, 1)) else emptyList()
        }
        val activity = openScreen(EditWhiteListActivity::class.java, bracelet)
        activity.tapToolbarRight()
        activity.assertToast(R.string.toast_input_id2)
        assertTrue(bracelet.written.isEmpty())

        activity.findViewById<EditText>(R.id.mEditWhiteId).setText("300")
        activity.tapToolbarRight()
        // "300" is sent high byte first: 1*256 + 44 = 300, after the 0x61 code and a count of 1.
        assertArrayEquals(byteArrayOf(0x61, 1, 1, 44), bracelet.written.single())
        activity.assertToast(R.string.toast_add_success)
        assertTrue(activity.isFinishing)
    }
}
