// A stand-in for Jellyseerr or Overseerr (the request managers that run beside a media server on
// port 5055), for development and tests. It answers the two unauthenticated calls Calrolia's
// detection makes: GET /api/v1/status (version, commit, restart flag) and GET /api/v1/settings/public
// (the public settings, whose keys tell the two products apart).
package com.calrolia.stubs.seerr

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SeerrStandIn private constructor(
    private val http: HttpServer,
    /** True for Jellyseerr, false for Overseerr. */
    val jellyseerr: Boolean,
    val version: String,
    val title: String,
) : Closeable {
    val port: Int get() = http.address.port
    val url: String get() = "http://${http.address.address.hostAddress}:$port"

    fun status(): String = buildJsonObject {
        put("version", version)
        // The commit tag is always "local" and no update, lag or restart is ever reported here,
        // whatever build runs; the real status call reports these from the running instance.
        put("commitTag", "local")
        put("updateAvailable", false)
        put("commitsBehind", 0)
        put("restartRequired", false)
    }.toString()

    /**
     * Only these few keys are sent, far fewer than the real public settings carry, so a client
     * that reads any other setting finds it missing here.
     */
    fun publicSettings(): String = buildJsonObject {
        put("initialized", true)
        put("applicationTitle", title)
        put("localLogin", true)
        if (jellyseerr) {
            put("mediaServerType", 2)
            put("jellyfinServerName", "Home")
        }
    }.toString()

    override fun close() = http.stop(0)

    companion object {
        const val DEFAULT_PORT = 5055

        fun start(jellyseerr: Boolean = true, version: String = "2.5.2", title: String = if (jellyseerr) "Jellyseerr" else "Overseerr", port: Int = 0, bind: InetAddress = InetAddress.getLoopbackAddress()): SeerrStandIn {
            val http = HttpServer.create(InetSocketAddress(bind, port), 16)
            val standIn = SeerrStandIn(http, jellyseerr, version, title)
            mapOf("/api/v1/status" to standIn::status, "/api/v1/settings/public" to standIn::publicSettings).forEach { (path, body) ->
                http.createContext(path) { ex ->
                    val ok = ex.requestMethod == "GET" && ex.requestURI.path.trimEnd('/') == path
                    val bytes = if (ok) body().toByteArray() else ByteArray(0)
                    ex.responseHeaders["Content-Type"] = "application/json"
                    ex.sendResponseHeaders(if (ok) 200 else 404, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
                }
            }
            http.start()
            return standIn
        }
    }
}

/** `[--port 5055] [--bind 127.0.0.1] [--overseerr] [--version V]` */
fun main(args: Array<String>) {
    val list = args.toList()
    val opt = { name: String -> list.indexOf(name).takeIf { it >= 0 }?.let { list.getOrNull(it + 1) } }
    val standIn = SeerrStandIn.start(
        jellyseerr = "--overseerr" !in list,
        version = opt("--version") ?: "2.5.2",
        port = opt("--port")?.toIntOrNull() ?: SeerrStandIn.DEFAULT_PORT,
        bind = opt("--bind")?.let(InetAddress::getByName) ?: InetAddress.getLoopbackAddress(),
    )
    println("Seerr stand-in at ${standIn.url}")
    CountDownLatch(1).await()
}
