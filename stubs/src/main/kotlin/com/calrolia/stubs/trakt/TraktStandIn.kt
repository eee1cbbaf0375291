// A stand-in for the Trakt API (api.trakt.tv and auth.trakt.tv on one address), for development and tests.
// It knows one registered app (client id and secret) and one Trakt user. It serves the device-code flow
// (`/oauth/device/code`, `/oauth/device/token`, pending until the code is activated at `/activate`), the
// token refresh and revoke (`/oauth/token`, `/oauth/revoke`), `/users/me`, and the scrobbles
// (`/scrobble/start|pause|stop`), which it records; a second write within a second answers 429 with
// Retry-After, and an item scrobbled as watched answers 409 until its window ends.
// Point the program at it with -Ddebug.calrolia.trakt_url=<url>.
package com.calrolia.stubs.trakt

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TraktStandIn private constructor(
    private val http: HttpServer,
    val clientId: String,
    val clientSecret: String,
    val userName: String,
    /** Seconds between polls that the device code asks for. */
    private val intervalSeconds: Long,
    /** Seconds a device code lives. */
    private val codeLifetimeSeconds: Long,
    /** Seconds an access token lives. */
    private val tokenLifetimeSeconds: Long,
    /** How long an item scrobbled as watched answers 409. */
    private val watchedWindowSeconds: Long,
    private val nowMs: () -> Long,
) : Closeable {

    /** One scrobble as the stand-in took it: the route's action, the item ("episode" or "movie" with its ids) and the progress. */
    data class Scrobble(val action: String, val kind: String, val ids: Map<String, String>, val progress: Double)

    private class DeviceCode(val deviceCode: String, val userCode: String, val expiresAtMs: Long) {
        var activated = false
        var used = false
        var lastPollMs = 0L
    }

    private class Token(val access: String, val refresh: String, val createdAtMs: Long)

    private val random = SecureRandom()
    private val codes = mutableListOf<DeviceCode>()
    private val tokens = mutableListOf<Token>()
    private val watchedUntil = mutableMapOf<String, Long>()
    private val lastWriteMs = mutableMapOf<String, Long>()
    private val recorded = mutableListOf<Scrobble>()

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** The scrobbles taken so far, oldest first. */
    val scrobbles: List<Scrobble> get() = synchronized(this) { recorded.toList() }

    /** Whether any access token is live (false once the app revoked its last one). */
    val linked: Boolean get() = synchronized(this) { tokens.isNotEmpty() }

    /** The user approves [userCode] on the activate page; false when no live code has it. */
    fun activate(userCode: String): Boolean = synchronized(this) {
        // Any live code is approved for the one user with no sign-in, unlike Trakt, where a
        // logged-in user enters it; nothing can deny a code, so polling never gets Trakt's 418.
        val code = codes.firstOrNull { it.userCode.equals(userCode.trim(), ignoreCase = true) && nowMs() < it.expiresAtMs }
            ?: return false
        code.activated = true
        true
    }

    override fun close() = http.stop(0)

    private fun secret(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun userCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..8).map { letters[random.nextInt(letters.length)] }.joinToString("")
    }

    private fun issue(): Token = Token(secret(32), secret(32), nowMs()).also { tokens += it }

    private fun tokenJson(t: Token): String = buildJsonObject {
        put("access_token", t.access)
        put("token_type", "bearer")
        put("expires_in", tokenLifetimeSeconds)
        put("refresh_token", t.refresh)
        put("scope", "public")
        put("created_at", t.createdAtMs / 1000)
    }.toString()

    private fun handle(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.path.trimEnd('/')
        val body = ex.requestBody.readBytes().decodeToString()
        if (path == "/activate") return activatePage(ex, body)
        if (ex.requestMethod != "POST" && path != "/users/me") return 405 to ""
        val fields = if (body.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return 400 to """{"error":"invalid_request"}"""
        fun f(name: String) = fields[name]?.jsonPrimitive?.contentOrNull
        val appOk = f("client_id") == clientId
        return synchronized(this) {
            when (path) {
                "/oauth/device/code" -> {
                    if (!appOk) return@synchronized 403 to ""
                    val code = DeviceCode(secret(20), userCode(), nowMs() + codeLifetimeSeconds * 1000).also { codes += it }
                    200 to buildJsonObject {
                        put("device_code", code.deviceCode)
                        put("user_code", code.userCode)
                        put("verification_url", "$url/activate")
                        put("expires_in", codeLifetimeSeconds)
                        put("interval", intervalSeconds)
                    }.toString()
                }
                "/oauth/device/token" -> {
                    if (!appOk || f("client_secret") != clientSecret) return@synchronized 401 to ""
                    val code = codes.firstOrNull { it.deviceCode == f("code") } ?: return@synchronized 404 to ""
                    val now = nowMs()
                    val early = code.lastPollMs != 0L && now - code.lastPollMs < intervalSeconds * 1000
                    code.lastPollMs = now
                    when {
                        code.used -> 409 to ""
                        now >= code.expiresAtMs -> 410 to ""
                        early -> 429 to ""
                        !code.activated -> 400 to ""
                        else -> {
                            code.used = true
                            200 to tokenJson(issue())
                        }
                    }
                }
                "/oauth/token" -> {
                    if (!appOk || f("client_secret") != clientSecret) return@synchronized 401 to """{"error":"invalid_client"}"""
                    val old = tokens.firstOrNull { it.refresh == f("refresh_token") && f("grant_type") == "refresh_token" }
                        ?: return@synchronized 401 to """{"error":"invalid_grant"}"""
                    tokens -= old
                    200 to tokenJson(issue())
                }
                "/oauth/revoke" -> {
                    // Trakt's revoke takes client_id and client_secret with the token; here no
                    // client credentials are checked at all.
                    tokens.removeAll { it.access == f("token") }
                    200 to ""
                }
                "/users/me" -> {
                    bearer(ex) ?: return@synchronized 401 to ""
                    // Only username and name are sent, both the configured user name; Trakt's user
                    // object carries more, such as ids and the vip flags.
                    200 to buildJsonObject { put("username", userName); put("name", userName) }.toString()
                }
                "/scrobble/start", "/scrobble/pause", "/scrobble/stop" -> scrobble(ex, path.substringAfterLast('/'), fields)
                else -> 404 to ""
            }
        }
    }

    private fun bearer(ex: HttpExchange): Token? {
        if (ex.requestHeaders.getFirst("trakt-api-key") != clientId) return null
        val access = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val t = tokens.firstOrNull { it.access == access } ?: return null
        return t.takeIf { nowMs() < it.createdAtMs + tokenLifetimeSeconds * 1000 }
    }

    private fun scrobble(ex: HttpExchange, action: String, fields: JsonObject): Pair<Int, String> {
        val token = bearer(ex) ?: return 401 to ""
        val kind = listOf("episode", "movie").firstOrNull { fields[it] is JsonObject } ?: return 422 to ""
        val ids = (fields[kind]!!.jsonObject["ids"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content }.orEmpty()
        val progress = fields["progress"]?.jsonPrimitive?.doubleOrNull ?: return 422 to ""
        // Any non-empty ids count as a known item, since no catalogue is looked up, so Trakt's
        // not-found 404 comes here only from empty ids.
        if (ids.isEmpty()) return 404 to ""
        val now = nowMs()
        // Trakt takes one write a second per user.
        val last = lastWriteMs[token.refresh]
        if (last != null && now - last < 1000) {
            ex.responseHeaders["Retry-After"] = "1"
            return 429 to ""
        }
        lastWriteMs[token.refresh] = now
        val key = "$kind:" + ids.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }
        val until = watchedUntil[key]
        if (until != null && now < until) {
            return 409 to buildJsonObject {
                put("watched_at", Instant.ofEpochMilli(until - watchedWindowSeconds * 1000).toString())
                put("expires_at", Instant.ofEpochMilli(until).toString())
            }.toString()
        }
        // A stop past 80% is a scrobble (watched); below it Trakt records a pause.
        val recordedAction = if (action == "stop") (if (progress >= 80.0) "scrobble" else "pause") else action
        if (recordedAction == "scrobble") watchedUntil[key] = now + watchedWindowSeconds * 1000
        recorded += Scrobble(action, kind, ids, progress)
        println("[trakt-stand-in] scrobble $action ($recordedAction) $kind $ids at $progress%")
        // Trakt's 201 reply also carries the sharing flags and the movie or episode; here only a
        // running count as id, the recorded action and the progress come back.
        return 201 to buildJsonObject {
            put("id", recorded.size)
            put("action", recordedAction)
            put("progress", progress)
        }.toString()
    }

    private fun activatePage(ex: HttpExchange, body: String): Pair<Int, String> {
        val form = (ex.requestURI.rawQuery.orEmpty() + "&" + body).split('&')
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
        val code = form["code"]?.takeIf { it.isNotBlank() }
        ex.responseHeaders["Content-Type"] = "text/html; charset=utf-8"
        val line = when {
            code == null -> ""
            activate(code) -> "<p>Approved: the app is now connected to $userName.</p>"
            else -> "<p>No live code $code.</p>"
        }
        return 200 to "<html><body><h1>Activate</h1>$line<form method=\"post\"><input name=\"code\"><button>Continue</button></form></body></html>"
    }

    companion object {
        fun start(
            clientId: String = "test-client-id",
            clientSecret: String = "test-client-secret",
            port: Int = 0,
            userName: String = "alice",
            intervalSeconds: Long = 1,
            codeLifetimeSeconds: Long = 600,
            tokenLifetimeSeconds: Long = 7776000,
            watchedWindowSeconds: Long = 3600,
            nowMs: () -> Long = System::currentTimeMillis,
        ): TraktStandIn {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
            val standIn = TraktStandIn(
                http, clientId, clientSecret, userName, intervalSeconds, codeLifetimeSeconds,
                tokenLifetimeSeconds, watchedWindowSeconds, nowMs,
            )
            http.createContext("/") { ex ->
                val (status, text) = runCatching { standIn.handle(ex) }.getOrElse { 500 to "" }
                val bytes = text.toByteArray()
                if (!ex.responseHeaders.containsKey("Content-Type")) ex.responseHeaders["Content-Type"] = "application/json"
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
            }
            http.start()
            return standIn
        }
    }
}

/** `--port N [--client-id ID] [--client-secret SECRET] [--user NAME]` */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val standIn = TraktStandIn.start(
        clientId = opts["--client-id"] ?: "test-client-id",
        clientSecret = opts["--client-secret"] ?: "test-client-secret",
        port = opts["--port"]?.toIntOrNull() ?: 0,
        userName = opts["--user"] ?: "alice",
    )
    println("Trakt API stand-in at ${standIn.url} (activate codes at ${standIn.url}/activate)")
    CountDownLatch(1).await()
}
