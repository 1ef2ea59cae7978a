/*
 * Splits a firmware image into 20-byte packets served one at a time. load resets state and
 * computes packetCount; each nextPacket then builds the packet at currentIndex + 1 and advances
 * that cursor. Progress and isLastPacket are both derived from the cursor, which only load or
 * reset moves back.
 */
package app.model;

public class FirmwareSender {

    public byte[] data;
    public int packetCount;
    private static final int MAX_DATA_LENGTH = 16;
    public int progress;
    /**
     * -1 means no packet has been handed out yet, so the first nextIndex is 0.
     */
    public int currentIndex = -1;

    public void reset() {
        progress = 0;
        packetCount = 0;
        currentIndex = -1;
        data = null;
    }

    public void load(byte[] data) {
        reset();
        this.data = data;
        int length = data.length;
        if (length % MAX_DATA_LENGTH == 0) {
            packetCount = length / MAX_DATA_LENGTH;
        } else {
            // Rounds up: 40 bytes gives 40 / 16 = 2.5, plus 1 is 3.5, floored to 3 packets.
            packetCount = (int) Math.floor((float) length / MAX_DATA_LENGTH + 1);
        }

    }

    public byte[] nextPacket() {
        int newIndex = nextIndex();
        byte[] nextPacket = buildPacket(newIndex);
        // The cursor advances only after the packet is built, so an exception in buildPacket
        // leaves it unchanged.
        currentIndex = newIndex;
        return nextPacket;
    }

    public int nextIndex() {
        return currentIndex + 1;
    }

    public int getProgress() {
        updateProgress();
        return progress;
    }

    public boolean updateProgress() {
        // Percentage of packets sent: with 3 packets and currentIndex 0, nextIndex is 1 and 1 / 3
        // * 100 floors to 33.
        int currentProgress = (int) Math.floor((float) nextIndex() / packetCount * 100);
        if (currentProgress == progress) {
            return false;
        } else {
            progress = currentProgress;
            return true;
        }
    }

    public boolean isLastPacket() {
        // True once the final packet has been handed out, not while it is still to be built.
        return currentIndex + 1 == packetCount;
    }

    // Packet layout (always 20 bytes): 2-byte index, up to 16 data bytes padded with 0xFF, 2-byte CRC
    public byte[] buildPacket(int index) {
        int dataLength = data.length;
        if (dataLength > MAX_DATA_LENGTH) {
            if (index + 1 == packetCount) {
                // The final packet takes the remainder: 40 bytes at index 2 leaves 40 - 32 = 8
                // bytes. An image of 16 bytes or less keeps its full length in a single packet.
                dataLength = dataLength - (index * MAX_DATA_LENGTH);
            } else {
                dataLength = MAX_DATA_LENGTH;
            }
        }
        dataLength += 4;

        byte[] packet = new byte[20];

        for (int i = 0; i < packet.length; i++) {
            packet[i] = (byte)0xff;
        }

        System.arraycopy(data, index * MAX_DATA_LENGTH, packet, 0x2, dataLength - 4);

        // The index goes in before the CRC because the checksum covers bytes 0 to 17, index
        // included.
        writeIndex(packet, index);
        int crc = computeCrc(packet);
        writeCrc(packet, crc);

        return packet;
    }

    public void writeIndex(byte[] packet, int index) {
        packet[0] = (byte) (index & 0xFF);
        packet[1] = (byte) ((index >> 8) & 0xFF);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void writeCrc(byte[] packet, int crc) {
        packet[packet.length - 2] = (byte) (crc & 0xFF);
        packet[packet.length - 1] = (byte) ((crc >> 8) & 0xFF);
    }

    // CRC-16 (polynomial 0xA001, initial value 0xFFFF) over all but the last two bytes
    public int computeCrc(byte[] packet) {
        final short[] crc = {0x0000, (short) 0xA001};
        int byteLen = packet.length - 2;
        int crc16 = 0xFFFF;
        for (int i = 0; i < byteLen; i++) {
            int chkVal = packet[i];
            for (int j = 0; j < 8; j++) {
                int cri = (crc16 ^ chkVal) & 0x0001;
                crc16 = crc16 >> 1;
                crc16 = crc[cri] ^ crc16;
                crc16 = crc16 & 0xFFFF;
                chkVal = (chkVal >> 1);
            }
        }
        return crc16;
    }


}
