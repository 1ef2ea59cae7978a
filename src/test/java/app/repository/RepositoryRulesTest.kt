/*
 * Runs PersonRepository.fillDeviceNames and BraceletDeviceRepository.findByDate against databases
 * seeded by openDatabases.
 */
package app.repository

import com.dallarex.bracelet.activity.check.openDatabases
import com.dallarex.bracelet.activity.check.record
import com.dallarex.bracelet.entity.db.Person
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {

    @Test
    fun fillDeviceNamesNeedsAllThreeIds() {
        // The first person sits at company 1, major 2, minor 5 and the second at company 1, major
        // 3, minor 6.
        openDatabases(Person(1, 2, 5, "Acme", "Ward", "Ann"), Person(1, 3, 6, "Acme", "Lab", "Bob"))
        val repository = PersonRepository.getInstance()

        // The record's second argument acts as its minor id, and its default major matches the
        // first person's, so all three names are copied in.
        val one = repository.fillDeviceNames(listOf(record("a", 5, 37f, null)))
        assertEquals("Acme-Ward-Ann", one.single().let { "${it.companyName}-${it.majorName}-${it.minorName}" })

        // minor 6 exists only under major 3; major 3 with minor 5 does not exist
        val devices = listOf(record("b", 6, 37f, null), record("c", 5, 37f, null),
            record("d", 5, 37f, null).apply { majorID = 3 }, record("e", 6, 37f, null).apply { majorID = 3 })
        val filled = repository.fillDeviceNames(devices)
        // Names are filled only where company, major and minor all match; a match on the minor id
        // alone leaves them null.
        assertEquals(listOf(null, "Ann", null, "Bob"), filled.map { it.minorName })
        assertEquals(listOf(null, "Ward", null, "Lab"), filled.map { it.majorName })
    }

    @Test
    fun findByDateTakesOneDayFromTheGivenMidnight() {
        openDatabases()
        val midnight = Calendar.getInstance().apply {
            set(2024, Calendar.MARCH, 10, 0, 0, 0); set(Calendar.MILLISECOND, 0)
        }
        val t = midnight.timeInMillis
        // Records at one millisecond before midnight, at midnight, at the day's last millisecond
        // and at the next midnight mark both edges of the window.
        BraceletDeviceRepository.getInstance().saveAll(listOf(
            record("before", 1, 38f, java.util.Date(t - 1)),
            record("start", 2, 38f, java.util.Date(t)),
            record("last", 3, 38f, java.util.Date(t + 86_400_000L - 1)),
            record("next", 4, 38f, java.util.Date(t + 86_400_000L))))

        val found = BraceletDeviceRepository.getInstance().findByDate(midnight)
        // The window is half-open. It runs from midnight up to, but not including, 86,400,000 ms
        // later.
        assertEquals(setOf("start", "last"), found.map { it.id }.toSet())
        // findByDate must leave the caller's Calendar unchanged.
        assertEquals(t, midnight.timeInMillis)
    }
}
