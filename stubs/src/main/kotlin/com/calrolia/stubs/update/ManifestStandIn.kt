// A stand-in for the maker's public release manifest (`latest.json`), for development and tests.
// It serves GET /latest.json built from the versions it was started with: the server image, the hub
// installer and the companion image. Point the program at it with -Ddebug.calrolia.latest_url=<url>.
package com.calrolia.stubs.update

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The versions one release publishes. */
data class Release(
    val serverVersion: String,
    val serverImage: String = "calrolia/server",
    val hubVersion: String? = null,
    val hubMsi: String? = hubVersion?.let { "Calrolia-Hub-$it.msi" },
    val companionVersion: String? = null,
    val companionImage: String = "calrolia/companion",
)

class ManifestStandIn private constructor(private val http: HttpServer) : Closeable {
    /** What the manifest says now; a test may publish a newer release. */
    @Volatile
    var release: Release = Release("0.0.0")

    /** The manifest's address. */
    val url: String get() = "http://127.0.0.1:${http.address.port}/latest.json"

    /** The manifest as JSON: a block per component, each with its version and where it comes from. */
    fun manifest(): String {
        val r = release
        return buildJsonObject {
            putJsonObject("server") {
                put("version", r.serverVersion)
                put("image", r.serverImage)
            }
            r.hubVersion?.let { v -> putJsonObject("hub") { put("version", v); r.hubMsi?.let { put("msi", it) } } }
            r.companionVersion?.let { v -> putJsonObject("companion") { put("version", v); put("image", r.companionImage) } }
        }.toString()
    }

    override fun close() = http.stop(0)

    companion object {
        fun start(release: Release, port: Int = 0): ManifestStandIn {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
            val standIn = ManifestStandIn(http).also { it.release = release }
            http.createContext("/latest.json") { ex ->
                val body = standIn.manifest().toByteArray()
                ex.responseHeaders["Content-Type"] = "application/json"
                ex.sendResponseHeaders(if (ex.requestMethod == "GET") 200 else 405, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            http.start()
            return standIn
        }
    }
}

/** `--port N --server VERSION [--hub VERSION] [--companion VERSION]` */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val server = ManifestStandIn.start(
        Release(opts["--server"] ?: "10.11.0", hubVersion = opts["--hub"], companionVersion = opts["--companion"]),
        opts["--port"]?.toIntOrNull() ?: 0,
    )
    println("Release manifest stand-in at ${server.url}")
    CountDownLatch(1).await()
}
