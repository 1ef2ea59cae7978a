/*
 * Checks FirmwareSender's CRC and how load and nextPacket cut an image into indexed packets with a
 * progress figure.
 */
package app.model

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** TeLink packets: 20 bytes of index (LE), 16 data bytes padded with 0xFF, CRC-16 (LE). */
class FirmwareSenderTest {

    @Test
    fun crcIsCrc16Modbus() {
        // Check value of CRC-16/MODBUS for "123456789"; the last two bytes are not covered.
        assertEquals(0x4B37, FirmwareSender().computeCrc("123456789".toByteArray() + byteArrayOf(0, 0)))
    }

    @Test
    fun dataIsCutIntoIndexedPackets() {
        val sender = FirmwareSender()
        // 40 bytes make three packets carrying 16, 16 and 8 bytes, so the third packet is the last
        // one and progress reaches 100.
        sender.load(ByteArray(40) { it.toByte() })
        val packets = List(3) { sender.nextPacket() }
        assertTrue(sender.isLastPacket)
        assertEquals(100, sender.getProgress())
        packets.forEachIndexed { index, packet ->
            assertEquals(20, packet.size)
            assertArrayEquals(byteArrayOf(index.toByte(), 0), packet.copyOfRange(0, 2))
            val crc = sender.computeCrc(packet)
            // computeCrc reads only a packet's first 18 bytes, so it matches the trailer stored in
            // that same packet.
            assertArrayEquals(byteArrayOf(crc.toByte(), (crc shr 8).toByte()), packet.copyOfRange(18, 20))
        }
        assertArrayEquals(ByteArray(16) { (16 + it).toByte() }, packets[1].copyOfRange(2, 18))
        assertArrayEquals(ByteArray(8) { (32 + it).toByte() } + ByteArray(8) { -1 }, packets[2].copyOfRange(2, 18))

        // Loading again starts over; 32 bytes fill exactly two packets, so only the second packet
        // is the last one.
        sender.load(ByteArray(32))
        sender.nextPacket()
        assertFalse(sender.isLastPacket)
        sender.nextPacket()
        assertTrue(sender.isLastPacket)
    }
}
