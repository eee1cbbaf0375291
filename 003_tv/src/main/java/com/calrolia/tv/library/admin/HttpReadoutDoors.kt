/*
 * Talks to a media server's admin HTTP endpoints: each public suspend function moves to the IO
 * dispatcher, joins a base URL to a fixed path and sends one request through `request`, which
 * attaches a MediaBrowser-style Authorization header. Status and body are then mapped to
 * `Readout`, `ChangeAnswer` or `ApprovalAnswer`. GET readouts go through `read`, which hands a
 * parsed JSON object to a mapping lambda; the POST actions call `request` directly. Across the
 * file, a status of 0 stands for a server that was never reached. The constructor's identity
 * strings are the only state, and calls may run in any order.
 */
package com.calrolia.tv.library.admin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException

/**
 * The four identity strings are used only to build the Authorization header in `authHeader`.
 */
class HttpReadoutDoors(
    private val clientName: String = "Calrolia",
    private val clientVersion: String = "dev",
    private val deviceName: String = "Calrolia",
    private val deviceId: String = "calrolia-admin",
) {

    /**
     * Missing or non-boolean flags read as false, other absent fields stay null, and `discovery`
     * is filled only when the body holds a nested object under that key.
     */
    suspend fun status(baseUrl: String, token: String): Readout<ServerStatusReadout> =
        withContext(Dispatchers.IO) {
            read(baseUrl, token, PATH_STATUS) { json ->
                ServerStatusReadout(
                    scanRunning = json.bool("isRunning") ?: false,
                    itemsSeen = json.int("itemsSeen"),
                    probesPending = json.int("probesPending"),
                    lastError = json.str("lastError"),
                    writeQueueFaults = json.int("writeQueueFaults"),
                    discovery = (json["discovery"] as? JsonObject)?.let { d ->
                        DiscoveryReadout(
                            configured = d.bool("configured") ?: false,
                            bound = d.bool("bound") ?: false,
                            port = d.int("port"),
                            lastError = d.str("lastError"),
                        )
                    },
                )
            }
        }

    /**
     * The server's key names differ from the fields they fill; for example `gcCommittedBytes` goes
     * to `heapCommittedBytes` and `cgroupLimitBytes` to `ceilingBytes`.
     */
    suspend fun memory(baseUrl: String, token: String): Readout<MemoryReadout> =
        withContext(Dispatchers.IO) {
            read(baseUrl, token, PATH_MEMORY) { json ->
                MemoryReadout(
                    workingSetBytes = json.long("workingSetBytes"),
                    heapCommittedBytes = json.long("gcCommittedBytes"),
                    ceilingBytes = json.long("cgroupLimitBytes"),
                    usageBytes = json.long("cgroupUsageBytes"),
                    threads = json.int("threads"),
                )
            }
        }

    suspend fun backup(baseUrl: String, token: String): Readout<BackupReadout> =
        withContext(Dispatchers.IO) {
            read(baseUrl, token, PATH_BACKUP) { json ->
                BackupReadout(
                    enabled = json.bool("enabled") ?: false,
                    window = json.str("window"),
                    intervalHours = (json["intervalHours"] as? JsonPrimitive)?.doubleOrNull,
                    keepLast = json.int("keepLast"),
                    count = json.int("count") ?: (json["snapshots"] as? JsonArray)?.size ?: 0,
                    lastSuccessUtc = json.str("lastSuccessUtc"),
                    lastAttemptUtc = json.str("lastAttemptUtc"),
                    lastError = json.str("lastError"),
                )
            }
        }

    suspend fun takeBackup(baseUrl: String, token: String): ChangeAnswer =
        withContext(Dispatchers.IO) {
            // Uses `BACKUP_MS` (120 s) as the read timeout instead of the 20 s default, so this
            // POST waits far longer for the server's reply.
            val wire = request("POST", url(baseUrl, PATH_BACKUP), token, body = "{}", readMs = BACKUP_MS)
            if (wire.status == 0) ChangeAnswer.unreachable("Calrolia could not reach your server just now. Try again in a moment.")
            else ChangeAnswer(wire.status, parse(wire.body)?.str("status"), sentence = wire.sentence)
        }

    suspend fun backupSettings(
        baseUrl: String,
        token: String,
        enabled: Boolean? = null,
        window: String? = null,
        keepLast: Int? = null,
    ): ChangeAnswer = withContext(Dispatchers.IO) {
        // Only arguments that are not null become fields: `enabled=true, keepLast=5` gives
        // `{"enabled":true,"keepLast":5}`, and all-null gives `{}`. The window text passes through
        // `quote` so quotes and backslashes stay valid JSON.
        val body = buildString {
            append('{')
            val fields = mutableListOf<String>()
            if (enabled != null) fields += "\"enabled\":$enabled"
            if (window != null) fields += "\"window\":${quote(window)}"
            if (keepLast != null) fields += "\"keepLast\":$keepLast"
            append(fields.joinToString(","))
            append('}')
        }
        val wire = request("POST", url(baseUrl, PATH_BACKUP_SETTINGS), token, body = body)
        if (wire.status == 0) {
            ChangeAnswer.unreachable("Calrolia could not reach your server just now. Try again in a moment.")
        } else {
            val json = parse(wire.body)
            ChangeAnswer(
                wire.status,
                json?.str("outcome") ?: json?.str("status"),
                json?.str("message"),
                sentence = wire.sentence,
            )
        }
    }

    suspend fun scan(baseUrl: String, token: String): ChangeAnswer =
        withContext(Dispatchers.IO) {
            val wire = request("POST", url(baseUrl, PATH_SCAN), token, body = "{}")
            if (wire.status == 0) ChangeAnswer.unreachable("Calrolia could not reach your server just now. Try again in a moment.")
            else ChangeAnswer(
                wire.status,
                parse(wire.body)?.str("status"),
                parse(wire.body)?.str("message"),
                sentence = wire.sentence,
            )
        }

    suspend fun refreshLibraries(baseUrl: String, token: String): ChangeAnswer =
        withContext(Dispatchers.IO) {
            // No body is sent, so no Content-Type is set, and only the status and sentence are
            // kept.
            val wire = request("POST", url(baseUrl, PATH_LIBRARY_REFRESH), token)
            if (wire.status == 0) ChangeAnswer.unreachable("Calrolia could not reach your server just now. Try again in a moment.")
            else ChangeAnswer(wire.status, sentence = wire.sentence)
        }

    suspend fun quickConnectEnabled(baseUrl: String, token: String): Readout<Boolean> =
        withContext(Dispatchers.IO) {
            val wire = request("GET", url(baseUrl, PATH_QUICK_CONNECT_ENABLED), token)
            if (wire.status == 0) {
                Readout.Unreachable("Calrolia could not reach your server just now. Try again in a moment.")
            } else if (wire.status !in 200..299) {
                Readout.Refused(wire.status, "Your server did not answer this")
            } else {
                // A 2xx reply whose body `parseEnabled` cannot read is reported as Unreachable
                // rather than Refused.
                QuickConnectApproval.parseEnabled(wire.body)?.let { Readout.Ok(it) }
                    ?: Readout.Unreachable("Your server did not answer this")
            }
        }

    suspend fun quickConnectPending(baseUrl: String, token: String): Readout<List<PendingCode>> =
        withContext(Dispatchers.IO) {
            val wire = request("GET", url(baseUrl, PATH_QUICK_CONNECT_PENDING), token)
            if (wire.status == 0) {
                Readout.Unreachable("Calrolia could not reach your server just now. Try again in a moment.")
            } else if (wire.status !in 200..299) {
                Readout.Refused(wire.status, "Your server did not answer this")
            } else {
                QuickConnectApproval.parsePending(wire.body)?.let { Readout.Ok(it) }
                    ?: Readout.Unreachable("Your server did not answer this")
            }
        }

    suspend fun approveQuickConnect(baseUrl: String, token: String, code: String): ApprovalAnswer =
        withContext(Dispatchers.IO) {
            // A blank base URL returns UNREACHABLE without opening a connection; the code is
            // URL-encoded as UTF-8 so characters such as `&` or spaces cannot break the query
            // string.
            val base = url(baseUrl, PATH_QUICK_CONNECT_AUTHORIZE) ?: return@withContext ApprovalAnswer.UNREACHABLE
            val target = "$base?code=${URLEncoder.encode(code, "UTF-8")}"
            val wire = request("POST", target, token)
            if (wire.status == 0) ApprovalAnswer.UNREACHABLE
            else ApprovalAnswer(wire.status, QuickConnectApproval.parseSentence(wire.body))
        }

    /**
     * Shared GET path for the JSON readouts: `of` runs only on a 2xx reply whose body parses as a
     * JSON object.
     */
    private fun <T> read(
        baseUrl: String,
        token: String,
        path: String,
        of: (JsonObject) -> T,
    ): Readout<T> {
        val wire = request("GET", url(baseUrl, path), token)
        val body = wire.body
        // Status 0 must be tested first, since 0 also lies outside 200..299 and would otherwise be
        // reported as Refused.
        return when {
            wire.status == 0 -> Readout.Unreachable("Calrolia could not reach your server just now. Try again in a moment.")
            wire.status !in 200..299 -> Readout.Refused(wire.status, "Your server did not answer this")
            else -> parse(body)?.let { Readout.Ok(of(it)) }
                ?: Readout.Unreachable("Your server did not answer this")
        }
    }

    /**
     * Performs one blocking HTTP exchange and never throws except on cancellation; callers must
     * already be on an IO thread, which every public method here ensures.
     */
    private fun request(
        method: String,
        target: String?,
        token: String?,
        body: String? = null,
        readMs: Int = READ_MS,
    ): WireAnswer {
        // `url` returns null for a blank base, and that case is answered the same way as a network
        // failure.
        if (target == null) return WireAnswer.UNREACHABLE
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(target).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_MS
                readTimeout = readMs
                // Redirects are not followed, so a 3xx comes back as its own status and `read`
                // reports it as Refused.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", authHeader(token))
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            if (body != null) {
                // Writing the body before reading `responseCode` matters, since asking for the
                // code sends the request.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // Non-2xx replies are read from `errorStream`, which can be null; the text then
            // becomes empty and `parse` yields null.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
            WireAnswer(status, text, conn.contentType)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expected: Throwable) {
            WireAnswer.UNREACHABLE
        } finally {
            // Wrapped in `runCatching` so a failure while disconnecting cannot replace the answer
            // already built.
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * Produces one header such as `MediaBrowser Client="Calrolia", Device="Calrolia",
     * DeviceId="calrolia-admin", Version="dev", Token="abc"`; the token is inserted without
     * escaping.
     */
    private fun authHeader(token: String): String =
        "MediaBrowser Client=\"$clientName\", Device=\"$deviceName\", " +
            "DeviceId=\"$deviceId\", Version=\"$clientVersion\", Token=\"$token\""

    private fun url(baseUrl: String, path: String): String? {
        val root = baseUrl.trim().trimEnd('/')
        return if (root.isEmpty()) null else root + path
    }

    /**
     * Malformed text and JSON that is not an object, such as an array or a bare string, both give
     * null.
     */
    private fun parse(text: String): JsonObject? =
        runCatching { LENIENT.parseToJsonElement(text) as? JsonObject }.getOrNull()

    /**
     * Encodes the text as a JSON string literal with escapes, e.g. `a"b` becomes `"a\"b"`.
     */
    private fun quote(value: String): String =
        Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(value))

    /**
     * JSON null, a blank string or a nested object or array under the key all read as null.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    /**
     * Values shared by every request: a lenient parser, the endpoint paths, and timeouts in
     * milliseconds.
     */
    private companion object {
        val LENIENT = Json { ignoreUnknownKeys = true; isLenient = true }

        const val PATH_STATUS = "/calrolia/status"
        const val PATH_MEMORY = "/calrolia/memory"
        const val PATH_BACKUP = "/calrolia/backup"
        const val PATH_SCAN = "/calrolia/scan"
        const val PATH_LIBRARY_REFRESH = "/Library/Refresh"
        const val PATH_BACKUP_SETTINGS = "/calrolia/backup/settings"
        const val PATH_QUICK_CONNECT_ENABLED = "/QuickConnect/Enabled"
        const val PATH_QUICK_CONNECT_AUTHORIZE = "/QuickConnect/Authorize"
        const val PATH_QUICK_CONNECT_PENDING = "/calrolia/quickconnect/pending"

        const val CONNECT_MS = 4_000
        const val READ_MS = 20_000
        const val BACKUP_MS = 120_000
    }
}
