/*
 * Common part of the HTTP stand-ins for the app's servers (NewsServer, NoticeServer), for running the app under
 * Robolectric on a machine without those servers: a JDK HttpServer on 127.0.0.1 at a free port that answers only
 * requests whose Authorization header is "Basic " + Base64(user:password) (401 otherwise, 404 for a path it does
 * not serve), and counts the requests it answered per path. The header is compared, never printed.
 */
package com.cyleto.servers

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

abstract class BasicAuthServer(user: String, password: String) : AutoCloseable {
    private val expected = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Requests answered with 200, by path. */
    val served = ConcurrentHashMap<String, Int>()

    /** Base URL to store in the app's server setting. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The body served for path, or null when the path is not served. */
    protected abstract fun answer(path: String): String?

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val authorized = exchange.requestHeaders.getFirst("Authorization") == expected
            val body = if (authorized) answer(path) else null
            val status = if (!authorized) 401 else if (body == null) 404 else 200
            if (status == 200) served.merge(path, 1, Int::plus)
            val bytes = (body ?: "").toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
