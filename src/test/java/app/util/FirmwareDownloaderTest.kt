/*
 * Runs FirmwareDownloader against a local TestServer to check the outcome of each download path
 * and how a version XML is read.
 */
package app.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.TestServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FirmwareDownloaderTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun statusAndLengthDecideTheOutcome(): Unit = TestServer().use { server ->
        val bytes = ByteArray(5000) { (it * 7).toByte() }
        // The 5000-byte pattern is served three ways: normally, with chunked transfer (so without
        // a Content-Length), and with status 500.
        server.serve("/fw.bin", bytes).serve("/chunked.bin", bytes, chunked = true).serve("/down", bytes, 500)

        assertTrue(FirmwareDownloader.downloadOtaPackage(server.url + "/fw.bin", app))
        // downloadOtaPackage stores the body as ota.zip in the app's files directory.
        assertArrayEquals(bytes, File(app.filesDir, "ota.zip").readBytes())
        // A 500 status makes both file downloads report false rather than throw.
        assertFalse(FirmwareDownloader.downloadOtaPackage(server.url + "/down", app))
        assertFalse(FirmwareDownloader.downloadPersonDb(server.url + "/down", app))

        assertArrayEquals(bytes, FirmwareDownloader.downloadBytes(server.url + "/fw.bin"))
        // Without a Content-Length the download is refused.
        assertThrows(RuntimeException::class.java) { FirmwareDownloader.downloadBytes(server.url + "/chunked.bin") }
    }

    @Test
    fun versionXmlWithDefaults(): Unit = TestServer().use { server ->
        server.serve("/full.xml", "<update><versionName>1.2</versionName><versionCode>7</versionCode><url>http://x/fw.zip</url></update>".toByteArray())
        server.serve("/bare.xml", "<update><versionName>1.3</versionName></update>".toByteArray())

        val full = FirmwareDownloader.fetchVersionInfo(server.url + "/full.xml")
        assertEquals(listOf("1.2", 7, "http://x/fw.zip"), listOf(full.latestVersion, full.versionCode, full.loadUrl))
        val bare = FirmwareDownloader.fetchVersionInfo(server.url + "/bare.xml")
        // Missing fields fall back to defaults: versionCode to 1 and the url to an empty string.
        assertEquals(listOf("1.3", 1, ""), listOf(bare.latestVersion, bare.versionCode, bare.loadUrl))
    }
}
