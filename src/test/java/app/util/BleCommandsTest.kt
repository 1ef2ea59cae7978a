/*
 * Builds requests with BleCommands and reads replies with BraceletParser, tying each command's
 * byte layout to the reply it gets.
 */
package app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/**
 * The request layouts against what the bracelet sends back, read by BraceletParser.
 */
@RunWith(RobolectricTestRunner::class)
class BleCommandsTest {

    /**
     * Each Int is cut to its low byte, so 200 is stored as -56 and only unsigned parsing reads it
     * back as 200.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun recordPagingCarriesStartAndCountOverTwoBytes() {
        // The third page of 60 starts at record 120; a later page passes 255.
        assertEquals(bytes(0x31, 0, 120, 0, 10).toList(), BleCommands.readChunk(120, 10).toList())
        // The start index goes high byte first: 300 is 1*256 + 44, followed by a zero byte and
        // then the count.
        assertEquals(bytes(0x31, 1, 44, 0, 60).toList(), BleCommands.readChunk(300, 60).toList())
        // The count reply uses the same two-byte form, so the bytes 1, 44 read as 300.
        assertEquals(300, BraceletParser.parseRecordCount(bytes(0x33, 1, 44)))
        // A list packet: one record of 2026-03-31 08:05, 37.50, company 300, major 2, minor 200.
        val list = BraceletParser.parseDeviceList(bytes(0x31, 0, 1, 26, 3, 31, 8, 5, 37, 50, 1, 44, 0, 2, 200))!!
        // In that packet, year byte 26 is 2026 and 37, 50 is 37.50. Company 1, 44 is 300, major 0,
        // 2 is 2, and minor 200 fits in one byte.
        val record = list.single()
        val time = Calendar.getInstance().apply { time = record.recordTime }
        assertEquals(listOf(2026, Calendar.MARCH, 31, 8, 5), listOf(time.get(Calendar.YEAR), time.get(Calendar.MONTH),
            time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))
        assertEquals(listOf(37.5f, 300, 2, 200), listOf(record.temperature, record.companyID, record.majorID, record.minorID))
        // The closing packet of a chunk is a count, not a list.
        assertNull(BraceletParser.parseDeviceList(bytes(0x31, 0xFF, 1)))
        // 0xFF in the second byte marks the count packet, which parseDeviceList rejects with null
        // and parseDeviceCount reads.
        assertEquals(1, BraceletParser.parseDeviceCount(bytes(0x31, 0xFF, 1)))
    }

    @Test
    fun dateListPositionAsksThatDaysHistory() {
        val today = Calendar.getInstance()
        val y = today.get(Calendar.YEAR) - 2000
        val m = today.get(Calendar.MONTH) + 1
        val d = today.get(Calendar.DAY_OF_MONTH)
        // Today is the second day the bracelet lists.
        val days = BraceletParser.parseCalendarList(bytes(0x11, 2, 20, 1, 1, 0, 0, 0, y, m, d, 0, 0, 0))!!
        // The entry for today is marked as repeating, and its position 2 is the value
        // historyDataCommand sends back.
        assertTrue(days.last().isRepeating)
        assertEquals(bytes(0x12, 2).toList(), BleCommands.historyDataCommand(days.last().count).toList())
        // Its history: 10-minute samples from 2026-03-31 23:50, 36.50 then 37.80.
        val series = BraceletParser.parseTemperatureSeries(bytes(0x12, 10, 26, 3, 31, 23, 50, 0, 2, 36, 50, 37, 80))!!
        // The header holds a step of 10 and a start of 26-03-31 23:50, followed by two samples.
        // The second sample lands at 00:00 on April 1, across a month end.
        val times = series.samples.map {
            listOf(it.time.get(Calendar.MONTH), it.time.get(Calendar.DAY_OF_MONTH), it.time.get(Calendar.HOUR_OF_DAY),
                it.time.get(Calendar.MINUTE))
        }
        assertEquals(listOf(listOf(Calendar.MARCH, 31, 23, 50), listOf(Calendar.APRIL, 1, 0, 0)), times)
        assertEquals(listOf(36.5f, 37.8f), series.samples.map { it.value })
    }

    @Test
    fun settingsRoundTrip() {
        // White list majors go out and come back in the same two-byte form.
        val add = BleCommands.whiteListCommand(listOf(300, 5))
        // The command holds the opcode, the number of majors, then each major high byte first: 300
        // as 1, 44 and 5 as 0, 5.
        assertEquals(bytes(0x61, 2, 1, 44, 0, 5).toList(), add.toList())
        // Swapping in the query reply's 0x63 opcode gives a reply the parser reads back to the
        // same list.
        assertEquals(listOf(300, 5), BraceletParser.parseWhiteList(byteArrayOf(0x63) + add.copyOfRange(1, add.size)))
        // The power saving window is sent in the layout the query reply carries.
        val set = BleCommands.setPowerSaveTime(22, 30, 6, 5, true)
        // The setting's body is read under the 0x43 reply head, so the hours, minutes and enabled
        // flag come back in order.
        val window = BraceletParser.parseDateTime(byteArrayOf(0x43) + set.copyOfRange(1, set.size))!!
        assertEquals(listOf(22, 30, 6, 5, true),
            listOf(window.startHour, window.startMinute, window.stopHour, window.stopMinute, window.enabled))
        // Ids: company and major over two bytes, minor in one, as the advertisement carries them.
        assertEquals(bytes(0x60, 1, 44, 0, 2, 200).toList(), BleCommands.buildIdCommand(300, 2, 200).toList())
    }
}
