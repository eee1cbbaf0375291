// A stand-in for a Sentry ingest server, for development and tests (not a Sentry implementation).
// It takes the envelopes that the Sentry SDK posts to /api/<project>/envelope/, keeps the events
// that they carry, and lists them back at GET /events.
package com.calrolia.stubs.sentry

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SentryStandIn private constructor(private val http: HttpServer) : AutoCloseable {
    /** The events received, in arrival order, as the JSON the SDK sent. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    val port: Int get() = http.address.port

    /** A DSN that points the SDK at this stand-in. */
    fun dsn(project: String = "1"): String = "http://standin@127.0.0.1:$port/$project"

    override fun close() = http.stop(0)

    /** Keeps the event items of one envelope: a header line, then per item a header line and its payload. */
    private fun take(envelope: String) {
        val lines = envelope.split('\n')
        var i = 1
        while (i + 1 < lines.size) {
            val header = runCatching { Json.parseToJsonElement(lines[i]).jsonObject }.getOrNull() ?: break
            val payload = lines[i + 1]
            if (header["type"]?.jsonPrimitive?.content == "event") events += Json.parseToJsonElement(payload).jsonObject
            i += 2
        }
    }

    companion object {
        fun start(port: Int = 0): SentryStandIn {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val standIn = SentryStandIn(http)
            http.createContext("/") { ex ->
                val path = ex.requestURI.path
                val (status, body) = when {
                    ex.requestMethod == "POST" && Regex("^/api/[^/]+/envelope/?$").matches(path) -> {
                        val raw = ex.requestBody.readBytes()
                        val gzip = ex.requestHeaders.getFirst("Content-Encoding")?.contains("gzip") == true
                        standIn.take(String(if (gzip) GZIPInputStream(raw.inputStream()).readBytes() else raw, Charsets.UTF_8))
                        200 to "{}"
                    }
                    ex.requestMethod == "GET" && path == "/events" -> 200 to JsonArray(standIn.events.toList()).toString()
                    else -> 404 to "{}"
                }
                val bytes = body.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            http.start()
            return standIn
        }
    }
}

fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 0
    val standIn = SentryStandIn.start(port)
    println("Sentry stand-in at ${standIn.dsn()} ; events at http://127.0.0.1:${standIn.port}/events")
}
