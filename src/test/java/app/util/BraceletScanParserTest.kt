/*
 * Feeds FakeBracelet advertisements to BraceletScanParser.parseDevice and checks the
 * BraceletDevice it builds or the null it returns.
 */
package app.util

import com.dallarex.bracelet.entity.db.BraceletDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.FakeBracelet

@RunWith(RobolectricTestRunner::class)
class BraceletScanParserTest {

    private val parser = BraceletScanParser()

    private fun parse(name: String, record: ByteArray, mac: String = "C0:11:22:33:44:55") =
        parser.parseDevice(FakeBracelet(mac, name).device, -60, record)

    @Test
    fun advertisementFieldsAndRejects() {
        val data = FakeBracelet.braceletData(power = 90, temperature = 37.25f, company = 300, major = 2, minor = 200)
        val found = parse("AXA_TRACK", FakeBracelet.scanRecord("AXA_TRACK", data))!!
        val device = found.scanData as BraceletDevice
        // The RSSI is the -60 the helper passes with every device, and the MAC is the helper's
        // default unless a test replaces it.
        assertEquals(-60, found.rssi)
        assertEquals(listOf(90, 37.25f, 300, 2, 200, "C0:11:22:33:44:55"), listOf(device.power.toInt(), device.temperature,
            device.companyID, device.majorID, device.minorID, device.deviceMac))
        // Bracelets told apart only by their minor id get their own record ids.
        val other = parse("AXA_TRACK", FakeBracelet.scanRecord("AXA_TRACK",
            FakeBracelet.braceletData(company = 300, major = 2, minor = 201)), "C0:11:22:33:44:56")!!
        // The second bracelet differs only in its minor id and MAC, yet its record id must differ
        // too.
        assertNotEquals(device.id, (other.scanData as BraceletDevice).id)
        // Another name, or no 0xFF data, is not a bracelet.
        assertNull(parse("OTHER", FakeBracelet.scanRecord("OTHER", data)))
        // This record holds only a flags structure (length 2, type 0x01), so it has no
        // manufacturer data and is refused.
        assertNull(parse("AXA_TRACK", byteArrayOf(2, 0x01, 0x06, 0, 0, 0)))
    }
}
