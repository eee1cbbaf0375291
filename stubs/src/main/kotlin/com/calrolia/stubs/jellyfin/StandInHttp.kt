// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// This file holds the HTTP plumbing: routes, one request, replies, and files served with Range support.
package com.calrolia.stubs.jellyfin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLDecoder
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Turns each route pattern into a case-insensitive regex whose {name} parts each capture one path
 * segment, with an optional trailing slash. Each exchange is wrapped in a Call that handlers read
 * and answer through. Query keys are lowercased, so lookups ignore case. The token comes from the
 * Authorization fields, then the Emby token headers, then api_key or ApiKey. The body is parsed
 * lazily and only once, since the request stream can be read only once. Replies go through send,
 * which gives HEAD a Content-Length but no body. file honours one byte range, answers 416 when it
 * can't be met, and streams in 64 KiB chunks.
 */
internal class HttpError(val status: Int, message: String) : Exception(message)

internal enum class Auth { NONE, USER, ADMIN }

/** A route such as `/Users/{userId}/Items/{itemId}`; literal parts match case-insensitively, like Jellyfin. */
internal class Route(val method: String, pattern: String, val auth: Auth, val locked: Boolean, val handler: (Call) -> Unit) {
    val names = mutableListOf<String>()
    val regex: Regex

    init {
        val sb = StringBuilder("^")
        var last = 0
        for (m in Regex("\\{(\\w+)\\}").findAll(pattern)) {
            sb.append(Regex.escape(pattern.substring(last, m.range.first))).append("([^/]+?)")
            names += m.groupValues[1]
            last = m.range.last + 1
        }
        sb.append(Regex.escape(pattern.substring(last))).append("/?$")
        regex = Regex(sb.toString(), RegexOption.IGNORE_CASE)
    }
}

internal fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

/** One request: its path parameters, query, body and the signed-in user, plus the ways to answer it. */
internal class Call(val exchange: HttpExchange, val path: Map<String, String>) {
    val method: String = exchange.requestMethod.uppercase()
    var session: Session? = null
    var account: Account? = null

    private val query: Map<String, List<String>> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
        .groupBy({ URLDecoder.decode(it.first, Charsets.UTF_8).lowercase() }, { it.second })

    /** The fields of `Authorization: MediaBrowser Client="…", Device="…", DeviceId="…", Version="…", Token="…"`. */
    val authFields: Map<String, String> by lazy {
        val raw = header("Authorization")?.takeIf { it.contains("=") } ?: header("X-Emby-Authorization") ?: ""
        Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").findAll(raw)
            .associate { it.groupValues[1].lowercase() to decode(it.groupValues[2].ifEmpty { it.groupValues[3] }) }
    }

    val token: String?
        get() = authFields["token"]?.ifEmpty { null } ?: header("X-Emby-Token") ?: header("X-MediaBrowser-Token")
            ?: q("api_key") ?: q("ApiKey")

    val client: ClientInfo
        get() = ClientInfo(
            client = authFields["client"] ?: "Unknown client",
            device = authFields["device"] ?: "Unknown device",
            deviceId = authFields["deviceid"] ?: "unknown-device",
            version = authFields["version"] ?: "0",
        )

    val body: JsonObject by lazy {
        val text = exchange.requestBody.readBytes().decodeToString()
        if (text.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(text) as JsonObject }
            .getOrElse { throw HttpError(400, "The body is not a JSON object") }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun q(name: String): String? = query[name.lowercase()]?.firstOrNull()

    /** A list parameter, sent either comma-separated or repeated. */
    fun list(name: String): List<String> = query[name.lowercase()].orEmpty().flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }

    fun bool(name: String): Boolean? = q(name)?.lowercase()?.toBooleanStrictOrNull()

    fun int(name: String): Int? = q(name)?.toIntOrNull()

    fun p(name: String): String = path.getValue(name)

    fun json(value: JsonElement, status: Int = 200) = send(status, value.toString().toByteArray(), "application/json; charset=utf-8")

    fun noContent() = send(204, ByteArray(0), null)

    fun send(status: Int, bytes: ByteArray, contentType: String?) {
        contentType?.let { exchange.responseHeaders["Content-Type"] = it }
        val head = method == "HEAD" || bytes.isEmpty()
        if (method == "HEAD" && bytes.isNotEmpty()) exchange.responseHeaders["Content-Length"] = bytes.size.toString()
        exchange.sendResponseHeaders(status, if (head) -1 else bytes.size.toLong())
        if (!head) exchange.responseBody.write(bytes)
    }

    /** Sends [f], or the one byte range the request asks for (206 + Content-Range, 416 when it can't be met). */
    fun file(f: File, contentType: String, attachment: Boolean = false) {
        val length = f.length()
        val headers = exchange.responseHeaders
        headers["Content-Type"] = contentType
        headers["Accept-Ranges"] = "bytes"
        if (attachment) headers["Content-Disposition"] = "attachment; filename=\"${f.name.replace("\"", "")}\""
        var start = 0L
        var end = length - 1
        var status = 200
        val range = header("Range")?.let { Regex("^bytes=(\\d*)-(\\d*)").find(it.trim()) }
        if (range != null) {
            val (from, to) = range.destructured
            if (from.isEmpty()) {
                start = max(0L, length - (to.toLongOrNull() ?: 0L))
            } else {
                start = from.toLong()
                if (to.isNotEmpty()) end = min(to.toLong(), length - 1)
            }
            if ((from.isEmpty() && to.isEmpty()) || start >= length || start > end) {
                headers["Content-Range"] = "bytes */$length"
                exchange.sendResponseHeaders(416, -1)
                return
            }
            status = 206
            headers["Content-Range"] = "bytes $start-$end/$length"
        }
        val count = end - start + 1
        if (method == "HEAD" || count <= 0) {
            headers["Content-Length"] = count.coerceAtLeast(0).toString()
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, count)
        try {
            RandomAccessFile(f, "r").use { raf ->
                raf.seek(start)
                val buffer = ByteArray(64 * 1024)
                var left = count
                while (left > 0) {
                    val n = raf.read(buffer, 0, min(buffer.size.toLong(), left).toInt())
                    if (n < 0) break
                    exchange.responseBody.write(buffer, 0, n)
                    left -= n
                }
            }
        } catch (_: IOException) {
            // The client hung up mid-transfer (players often do after a probe).
        }
    }
}

private val CONTENT_TYPES = mapOf(
    "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp", "bmp" to "image/bmp",
    "mp4" to "video/mp4", "m4v" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm", "avi" to "video/x-msvideo",
    "mov" to "video/quicktime", "ts" to "video/mp2t", "mp3" to "audio/mpeg", "flac" to "audio/flac", "m4a" to "audio/mp4", "aac" to "audio/mp4",
    "ogg" to "audio/ogg", "opus" to "audio/ogg", "wav" to "audio/wav", "pdf" to "application/pdf", "epub" to "application/epub+zip",
    "cbz" to "application/vnd.comicbook+zip", "cbr" to "application/vnd.comicbook-rar", "srt" to "application/x-subrip", "vtt" to "text/vtt",
)

internal fun contentTypeOf(f: File): String = CONTENT_TYPES[f.extension.lowercase()] ?: "application/octet-stream"

/** SubRip to WebVTT: a header, and a dot instead of the comma in the times. */
internal fun srtToVtt(srt: String): String =
    "WEBVTT\n\n" + srt.replace("\r\n", "\n").replace(Regex("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})"), "$1.$2")
