/*
 * Serves registered byte bodies from the JDK's built-in HttpServer, which starts at construction.
 * pages is a concurrent map read on each request, so serve works while requests arrive, and a
 * later serve replaces the page for its path.
 */
package testutil

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * HTTP server on 127.0.0.1 (random port) answering each given path with its bytes and status;
 * other paths get 404. chunked = true sends the body without a Content-Length.
 */
class TestServer : Closeable {
    private class Page(val status: Int, val body: ByteArray, val chunked: Boolean)

    private val pages = ConcurrentHashMap<String, Page>()
    /**
     * Port 0 lets the system pick a free port, and url reads back the port that was bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val page = pages[exchange.requestURI.path] ?: Page(404, ByteArray(0), false)
            // HttpServer takes 0 to mean a chunked body and -1 to mean no body, so an empty page
            // such as the 404 carries no body.
            val length = if (page.chunked) 0L else if (page.body.isEmpty()) -1L else page.body.size.toLong()
            exchange.sendResponseHeaders(page.status, length)
            exchange.responseBody.use { it.write(page.body) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun serve(path: String, body: ByteArray, status: Int = 200, chunked: Boolean = false) = apply {
        pages[path] = Page(status, body, chunked)
    }

    override fun close() = server.stop(0)
}
