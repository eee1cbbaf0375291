// A stand-in for a Plex Media Server and plex.tv, for development and tests (not a Plex implementation).
// This file holds the HTTP host both Plex stand-ins share: routes matched in order, one lock, errors as plain text.
package com.calrolia.stubs.plex

import com.calrolia.stubs.jellyfin.Auth
import com.calrolia.stubs.jellyfin.Call
import com.calrolia.stubs.jellyfin.Route
import com.calrolia.stubs.jellyfin.serveRoutes
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/** An HTTP server on [bind]:[port] (0 = a free port) answering [route]s; [guard] may refuse a call before its handler runs. */
internal class PlexHttpHost(
    name: String,
    bind: String,
    port: Int,
    private val lock: Any,
    private val logRequests: Boolean,
    private val log: (String) -> Unit,
    private val guard: (Call) -> Unit = {},
) : Closeable {
    private val routes = mutableListOf<Route>()
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
    private val address = InetAddress.getByName(bind)
    private val http: HttpServer = HttpServer.create(InetSocketAddress(address, port), 64).apply {
        executor = this@PlexHttpHost.executor
        createContext("/") { handle(it) }
        start()
    }

    val port: Int get() = http.address.port

    /** Where a client on this machine reaches it. */
    val baseUrl: String = "http://${if (address.isAnyLocalAddress) "127.0.0.1" else address.hostAddress}:${http.address.port}"

    fun route(method: String, pattern: String, handler: (Call) -> Unit) {
        routes += Route(method, pattern, Auth.NONE, true, handler)
    }

    private fun handle(ex: HttpExchange) = serveRoutes(ex, routes, logRequests, log) { route, call ->
        guard(call)
        synchronized(lock) { route.handler(call) }
    }

    override fun close() {
        http.stop(0)
        executor.shutdownNow()
    }
}
