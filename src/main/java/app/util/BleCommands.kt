/*
 * Builds each command the app writes to the bracelet as a byte array, with no state kept between
 * calls. Every array starts with its one-byte command code, and arguments follow as single bytes
 * or as two bytes high first. Kotlin's toByte keeps only the low eight bits, so an out-of-range
 * value wraps instead of failing; readChunk(300, 20), for example, sends 31 01 2C 00 14. Loading
 * history needs an order: dateListCommand first sets the clock, then syncCommand lists the days,
 * then historyDataCommand asks for one day by its position.
 */
package app.util

import java.util.Calendar

/**
 * Requests written to the bracelet. The first byte is the command code; the bracelet answers with a
 * notification that starts with the same code, read by the BraceletParser method named with each
 * request. Two-byte numbers are sent high byte first, as the replies carry them.
 */
object BleCommands {

    /**
     * 0x01 + the password's characters; reply [0x01, 1 = right / 0 = wrong] (parsePasswordResult).
     */
    fun verifyPasswordCommand(password: String): ByteArray = byteArrayOf(0x01) + password.toByteArray()

    /**
     * 0x02 + the new password's characters; reply [0x02, 1 = changed / 0 = failed]
     * (parseSetPasswordResult).
     */
    fun setPassword(password: String): ByteArray = byteArrayOf(0x02) + password.toByteArray()

    /**
     * First step of loading the date list: sets the bracelet's clock to now as 0x40, year - 2000,
     * month (1-12), day, hour, minute, second; reply [0x40, result] (parseSetTimeResult), after
     * which the days are asked with syncCommand.
     */
    fun dateListCommand(): ByteArray {
        // Read once so that every field below comes from the same instant. Calendar.MONTH counts
        // from 0, hence the + 1, and HOUR_OF_DAY gives 0-23, so a clock at 14:05:09 sends 14, 5, 9
        // in the last three bytes.
        val now = Calendar.getInstance()
        return byteArrayOf(
            0x40,
            (now.get(Calendar.YEAR) - 2000).toByte(),
            (now.get(Calendar.MONTH) + 1).toByte(),
            now.get(Calendar.DAY_OF_MONTH).toByte(),
            now.get(Calendar.HOUR_OF_DAY).toByte(),
            now.get(Calendar.MINUTE).toByte(),
            now.get(Calendar.SECOND).toByte()
        )
    }

    /**
     * Asks the days that hold records; reply 0x11, count, then 6 bytes a day starting with year -
     * 2000, month, day (parseCalendarList).
     */
    fun syncCommand(): ByteArray = byteArrayOf(0x11)

    /**
     * Asks the temperature history of the day at this 1-based position in the date list; reply
     * 0x12 series (parseTemperatureSeries).
     */
    fun historyDataCommand(count: Int): ByteArray = byteArrayOf(0x12, count.toByte())

    /**
     * Asks the current temperature; reply [0x52, whole degrees, hundredths, read progress %]
     * (parseTemperature, parseReadProgress).
     */
    fun readTemperatureCommand(): ByteArray = byteArrayOf(0x52)

    /**
     * Asks the settings; reply [0x22, light, vibrate, distance 1-3] (parseLightFlag,
     * parseVibrateFlag, parseDistance).
     */
    fun querySettings(): ByteArray = byteArrayOf(0x22)

    /**
     * Asks the firmware version; reply [0x50, length, characters] (parseFirmwareVersion).
     */
    fun queryFirmwareVersion(): ByteArray = byteArrayOf(0x50)

    /**
     * Light on (1) or off (0); reply [0x20, result] (parseSetLightResult).
     */
    fun setLight(on: Boolean): ByteArray = byteArrayOf(0x20, if (on) 1 else 0)

    /**
     * Vibration on (1) or off (0); reply [0x21, result] (parseSetVibrateResult).
     */
    fun setVibrate(on: Boolean): ByteArray = byteArrayOf(0x21, if (on) 1 else 0)

    /**
     * Warning distance level 1-3; reply [0x30, result] (parseSetDistanceResult).
     */
    fun setDistance(level: Int): ByteArray = byteArrayOf(0x30, level.toByte())

    /**
     * Asks how many records the bracelet holds; reply [0x33, count high, count low]
     * (parseRecordCount).
     */
    fun readAll(): ByteArray = byteArrayOf(0x33)

    /**
     * Asks count records from index start; replies 0x31 list packets (parseDeviceList) and a closing
     * [0x31, 0xFF, number sent] (parseDeviceCount).
     */
    fun readChunk(start: Int, count: Int): ByteArray = byteArrayOf(
        0x31, (start shr 8).toByte(), start.toByte(), (count shr 8).toByte(), count.toByte()
    )

    /**
     * Asks the power saving window; reply [0x43, start hour, start minute, stop hour, stop minute,
     * on] (parseDateTime).
     */
    fun queryPowerSave(): ByteArray = byteArrayOf(0x43)

    /**
     * Sets the power saving window and switch in the reply's layout; reply [0x42, result]
     * (parseSetPowerSaveResult).
     */
    fun setPowerSaveTime(startHour: Int, startMinute: Int, stopHour: Int, stopMinute: Int, on: Boolean): ByteArray =
        byteArrayOf(
            0x42, startHour.toByte(), startMinute.toByte(), stopHour.toByte(), stopMinute.toByte(),
            if (on) 1 else 0
        )

    /**
     * Sets company, major (two bytes each) and minor id (one byte, as the advertisement carries
     * it); reply [0x60, 1 = done].
     */
    fun buildIdCommand(companyId: Int, majorId: Int, minorId: Int): ByteArray = byteArrayOf(
        0x60, (companyId shr 8).toByte(), companyId.toByte(), (majorId shr 8).toByte(), majorId.toByte(),
        minorId.toByte()
    )

    /**
     * Adds majors to the white list: 0x61, count, two bytes each; reply [0x61, result]
     * (parseAddWhiteListResult).
     */
    fun whiteListCommand(majors: List<Int>): ByteArray {
        // Two header bytes plus two per major, so three majors give an eight-byte array, and an
        // empty list sends just 0x61, 0.
        val bytes = ByteArray(2 + 2 * majors.size)
        bytes[0] = 0x61
        // toByte keeps only the low eight bits of size, so the count byte holds size modulo 256.
        bytes[1] = majors.size.toByte()
        majors.forEachIndexed { i, major ->
            bytes[2 + 2 * i] = (major shr 8).toByte()
            // toByte keeps the low byte and the shr 8 above gives the high one, so any bits above
            // the sixteenth are dropped.
            bytes[3 + 2 * i] = major.toByte()
        }
        return bytes
    }

    /**
     * Removes one major from the white list; reply [0x62, result] (parseRemoveWhiteListResult).
     */
    fun removeWhiteList(major: Int): ByteArray = byteArrayOf(0x62, (major shr 8).toByte(), major.toByte())

    /**
     * Asks the white list; reply 0x63, count, two bytes a major (parseWhiteList).
     */
    fun queryWhiteList(): ByteArray = byteArrayOf(0x63)

    /**
     * Restarts the bracelet into its bootloader for a firmware update. There is no reply: the link
     * drops and the bracelet advertises in update mode.
     */
    fun otaCommand(): ByteArray = byteArrayOf(0x70)
}
