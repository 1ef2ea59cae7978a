/*
 * HTTP download helpers built on HttpURLConnection, each with 5-second connect and read timeouts.
 * They read a response into memory, save a user database or an OTA zip into app storage, or parse
 * a version XML into a FirVersion. Every method opens its own connection and, in finally,
 * disconnects and closes its streams, printing any IOException from that cleanup. The object holds
 * no state between calls.
 */
package app.util

import android.content.Context
import com.dallarex.bracelet.entity.data.FirVersion
import org.xml.sax.SAXException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.ParserConfigurationException

object FirmwareDownloader {

    /**
     * 下载数据，返回一个byte数组
     */
    @Throws(IOException::class)
    fun downloadBytes(path: String): ByteArray {
        // Nullable locals let finally release whichever of these were opened before a failure.
        var url: URL? = null
        var conn: HttpURLConnection? = null
        var inputStream: InputStream? = null
        try {
            url = URL(path)
            conn = url.openConnection() as HttpURLConnection
            conn.readTimeout = 5 * 1000
            conn.connectTimeout = 5 * 1000
            inputStream = conn.inputStream
            // contentLength is -1 when the server sends no length; any length of 0 or less ends in
            // the "file is not exit " exception.
            val length = conn.contentLength
            var out: ByteArray
            if (length > 0) {
                out = ByteArray(length)
                if (inputStream != null) {
                    val tempBuf = ByteArray(1024 * 10)
                    var count = 0
                    while (count < length) {
                        // The read size is capped at the bytes still expected, e.g. 25000 bytes
                        // arrive as reads of 10240, 10240 and 4520.
                        val readLen = inputStream.read(tempBuf, 0, minOf(tempBuf.size, length - count))
                        // If the stream ends early, the loop stops, and the unread tail of out
                        // stays zero when it is returned.
                        if (readLen == -1) {
                            break
                        }
                        val position = count
                        count += readLen
                        System.arraycopy(tempBuf, 0, out, position, readLen)
                    }
                    return out
                }
                throw RuntimeException("stream is null")
            }
            throw RuntimeException("file is not exit ")
        } finally {
            try {
                conn?.disconnect()
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * 下载用户数据库，成功返回true，服务器响应非200时返回false
     */
    fun downloadPersonDb(path: String, context: Context): Boolean {
        var url: URL? = null
        var conn: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var fileOutputStream: FileOutputStream? = null
        try {
            url = URL(path)
            conn = url.openConnection() as HttpURLConnection
            conn.readTimeout = 5 * 1000
            conn.connectTimeout = 5 * 1000
            // Only a non-200 status gives false; connection errors and a missing length or stream
            // are thrown to the caller.
            val code = conn.responseCode
            return if (code == HttpURLConnection.HTTP_OK) {
                inputStream = conn.inputStream
                val length = conn.contentLength
                if (length > 0) {
                    if (inputStream != null) {
                        // The file goes to the app's database path; an old copy is deleted,
                        // otherwise the parent directories are created first.
                        val personFile = context.getDatabasePath("person.db")
                        if (personFile.exists()) {
                            personFile.delete()
                        } else {
                            val dir = personFile.parentFile
                            dir?.mkdirs()
                        }
                        fileOutputStream = FileOutputStream(personFile)
                        // Copies in 2 KB chunks until end of stream, so the content length is only
                        // checked to be positive and does not bound the copy.
                        val bytes = ByteArray(1024 * 2)
                        var len = inputStream.read(bytes)
                        while (len != -1) {
                            fileOutputStream!!.write(bytes, 0, len)
                            len = inputStream.read(bytes)
                        }
                        fileOutputStream!!.flush()
                        // The stream is closed here and again in finally; closing a
                        // FileOutputStream a second time has no effect.
                        fileOutputStream.close()
                        return true
                    }
                    throw RuntimeException("stream is null")
                }
                throw RuntimeException("file is not exit ")
            } else {
                false
            }
        } finally {
            try {
                conn?.disconnect()
                inputStream?.close()
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * 下载ota升级文件,成功返回true，失败返回false
     */
    fun downloadOtaPackage(path: String, context: Context): Boolean {
        var url: URL? = null
        var conn: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var fileOutputStream: FileOutputStream? = null

        try {
            url = URL(path)
            conn = url.openConnection() as HttpURLConnection
            conn.readTimeout = 5 * 1000
            conn.connectTimeout = 5 * 1000
            val code = conn.responseCode
            return if (code == HttpURLConnection.HTTP_OK) {
                inputStream = conn.inputStream
                val length = conn.contentLength
                if (length > 0) {
                    if (inputStream != null) {
                        // Saved as ota.zip in the app's files directory, replacing any earlier
                        // download.
                        val file = File(context.filesDir, "ota.zip")
                        if (file.exists()) {
                            file.delete()
                        }

                        fileOutputStream = FileOutputStream(file)
                        val bytes = ByteArray(1024 * 2)
                        var len = inputStream.read(bytes)
                        while (len != -1) {
                            fileOutputStream!!.write(bytes, 0, len)
                            len = inputStream.read(bytes)
                        }
                        fileOutputStream!!.flush()
                        fileOutputStream.close()
                        return true
                    }
                    throw RuntimeException("stream is null")

                }
                throw RuntimeException("file is not exit ")
            } else {
                false
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } finally {
            try {
                conn?.disconnect()
                inputStream?.close()
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * 获取固件版本
     */
    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    fun fetchVersionInfo(path: String): FirVersion {
        var url: URL? = null
        var conn: HttpURLConnection? = null
        var inputStream: InputStream? = null
        val version: FirVersion
        try {
            val versionXmlParser = VersionXmlParser()
            url = URL(path)
            conn = url.openConnection() as HttpURLConnection
            conn.readTimeout = 5 * 1000
            conn.connectTimeout = 5 * 1000
            conn.requestMethod = "GET"
            inputStream = conn.inputStream
            // VersionXmlParser turns the response body into a map read by the keys versionName,
            // versionCode and url.
            val map = versionXmlParser.parse(inputStream)
            // Missing keys fall back to "" or versionCode "1"; a non-numeric versionCode throws, and
            // the exception is printed and rethrown.
            val currentVersionName = map["versionName"] ?: ""
            val currentVersionCode = map["versionCode"] ?: "1"
            val url = map["url"] ?: ""
            version = FirVersion(currentVersionName, Integer.parseInt(currentVersionCode), url)
        } catch (e: Exception) {
            e.printStackTrace()
            // The exception is rethrown after printing, so callers such as FirmwareVersionTask see
            // the failure.
            throw e
        } finally {
            try {
                conn?.disconnect()
                inputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // version is assigned only on the success path, so reaching this line means parsing
        // succeeded.
        return version
    }

}
