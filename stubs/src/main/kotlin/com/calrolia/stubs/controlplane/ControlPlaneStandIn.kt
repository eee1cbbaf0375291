// A stand-in for the maker's control plane (the Calrolia account service), for development and tests.
// It serves the `/v1/*` calls that ControlPlaneClient makes, from in-memory state: email-code sign-in
// (the code it "sends" is printed and readable through sentCode), account and devices, home servers and
// their scope and ingress, remote access, pairing codes and re-issue. It is a billing service, so it
// stays plain: checkout hands out a URL where nobody ever pays, and every account is unpaid. Only test
// code may mark an account paid, through the account it reaches in-process; no route, flag or setting can.
package com.calrolia.stubs.controlplane

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private class CpError(val status: Int, val code: String, message: String) : Exception(message)

internal class CpAccount(val id: String, val email: String) {
    var entitledSince: Instant? = null
}

private class CpSession(
    val id: String, val token: String, val account: CpAccount,
    val deviceLabel: String?, val platform: String?, val createdAt: Instant,
) { var lastSeenAt: Instant = createdAt }

private class CpHomeServer(val id: String, val account: CpAccount, var name: String, var lanBaseUrl: String,
    var jellyfinServerId: String?, var serverKind: String?) {
    var ingressMode = "off"
    var funnelHostname: String? = null
    var tailnetNodeId: String? = null
    var desiredMode: String? = null
    var desiredAt: Instant? = null
    var desiredBy: String? = null
    var hubLastSeenAt: Instant? = null
    var lastEnableError: String? = null
    var allowedLibraryIds: List<String> = emptyList()
    var scopedUserId: String? = null
    var scopedToken: String? = null
    var updatedAt: Instant = Instant.now()
}

private class CpPairing(val id: String, val code: String, val account: CpAccount, val homeServer: CpHomeServer?,
    val bindScoped: Boolean, val purpose: String, val expiresAt: Instant) { var redeemed = false }

private class CpReissue(val id: String, val session: CpSession, val homeServer: CpHomeServer, val reason: String?,
    val requestedAt: Instant, val expiresAt: Instant) {
    var scopedUserId: String? = null
    var scopedToken: String? = null
    val fulfilled get() = scopedToken != null
}

class ControlPlaneStandIn private constructor(private val log: (String) -> Unit) : Closeable {
    private lateinit var http: HttpServer
    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, CpAccount>()
    private val codes = mutableMapOf<String, Pair<String, Instant>>()
    private val sessions = mutableMapOf<String, CpSession>()
    private val homeServers = mutableMapOf<String, CpHomeServer>()
    private val pairings = mutableMapOf<String, CpPairing>()
    private val reissues = mutableMapOf<String, CpReissue>()
    private val checkouts = mutableMapOf<String, String>()

    /** The control plane's root URL, for the program's setting. */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    /** The sign-in code last "emailed" to [email], if one is outstanding. */
    @Synchronized
    fun sentCode(email: String): String? = codes[email.trim().lowercase()]?.first

    /** The checkout URLs handed out so far (nobody pays at any of them). */
    @Synchronized
    fun checkoutUrls(): List<String> = checkouts.keys.map { "$baseUrl/checkout/$it" }

    override fun close() = http.stop(0)

    /** The account of [email], made on first use; test code reaches it to mark it paid. */
    internal fun account(email: String): CpAccount =
        email.trim().lowercase().let { e -> accounts.getOrPut(e) { CpAccount(UUID.randomUUID().toString(), e) } }

    private fun secret(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun newSession(account: CpAccount, body: JsonObject): CpSession {
        val s = CpSession(UUID.randomUUID().toString(), secret(24), account, body.str("deviceLabel"), body.str("platform"), Instant.now())
        sessions[s.token] = s
        return s
    }

    private fun entitled(a: CpAccount) = a.entitledSince != null

    private fun requireEntitled(s: CpSession) {
        if (!entitled(s.account)) throw CpError(402, "not_entitled", "Watch from anywhere isn't unlocked on this account.")
    }

    private fun server(s: CpSession, id: String?): CpHomeServer =
        homeServers[id]?.takeIf { it.account === s.account }
            ?: throw CpError(404, "home_server_not_found", "No such home server on this account.")

    private fun pairedServer(h: CpHomeServer) = buildJsonObject {
        put("homeServerId", h.id); put("lanBaseUrl", h.lanBaseUrl); put("funnelHostname", h.funnelHostname)
        put("jellyfinServerId", h.jellyfinServerId); put("serverKind", h.serverKind)
    }

    private fun status(h: CpHomeServer) = buildJsonObject {
        put("homeServerId", h.id); put("ingressMode", h.ingressMode); put("funnelHostname", h.funnelHostname)
        put("nodeJoined", h.tailnetNodeId != null); put("desiredIngressMode", h.desiredMode)
        put("desiredUpdatedAt", h.desiredAt?.toString()); put("desiredBy", h.desiredBy)
        put("hubLastSeenAt", h.hubLastSeenAt?.toString()); put("lastEnableError", h.lastEnableError)
    }

    private fun pending(r: CpReissue) = buildJsonObject {
        put("reissueId", r.id); put("deviceLabel", r.session.deviceLabel); put("platform", r.session.platform)
        put("reason", r.reason); put("requestedAt", r.requestedAt.toString()); put("scopedAuthPurpose", SCOPED_PURPOSE)
    }

    private fun liveReissues(h: CpHomeServer): List<CpReissue> {
        val now = Instant.now()
        return reissues.values.filter { it.homeServer === h && !it.fulfilled && it.expiresAt.isAfter(now) }
    }

    /** One request: [s] is the session when the call carried a valid Bearer token. */
    @Synchronized
    private fun handle(method: String, path: String, query: Map<String, String>, body: JsonObject, s: CpSession?): JsonElement? {
        fun session(): CpSession = s ?: throw CpError(401, "unauthorized", "Sign in again.")
        val parts = path.trim('/').split('/')
        val now = Instant.now()
        return when {
            method == "POST" && path == "/v1/auth/request-code" -> {
                val email = body.str("email")?.trim()?.lowercase()?.takeIf { '@' in it }
                    ?: throw CpError(400, "invalid_email", "Enter a valid email address.")
                val code = (random.nextInt(900_000) + 100_000).toString()
                codes[email] = code to now.plus(CODE_LIFE)
                log("Sign-in code for $email: $code")
                null
            }
            method == "POST" && path == "/v1/auth/verify" -> {
                val email = body.str("email")?.trim()?.lowercase().orEmpty()
                val (code, until) = codes[email] ?: throw CpError(400, "invalid_code", "That code isn't right.")
                if (until.isBefore(now)) { codes.remove(email); throw CpError(400, "code_expired", "That code has expired.") }
                if (body.str("code")?.trim() != code) throw CpError(400, "invalid_code", "That code isn't right.")
                codes.remove(email)
                val ns = newSession(account(email), body)
                buildJsonObject {
                    put("accountId", ns.account.id); put("sessionToken", ns.token)
                    put("expiresAt", now.plus(SESSION_LIFE).toString()); put("entitled", entitled(ns.account))
                }
            }
            method == "POST" && path == "/v1/auth/signout" -> { sessions.remove(session().token); null }
            method == "GET" && path == "/v1/entitlement" -> session().account.let { a ->
                buildJsonObject {
                    put("entitled", entitled(a))
                    a.entitledSince?.let { put("product", PRODUCT); put("source", "web"); put("since", it.toString()) }
                }
            }
            method == "GET" && path == "/v1/account/me" -> session().account.let { a ->
                val mine = homeServers.values.filter { it.account === a }
                buildJsonObject {
                    put("accountId", a.id); put("email", a.email); put("entitled", entitled(a))
                    put("homeServers", JsonArray(mine.map { JsonPrimitive(it.id) }))
                    put("servers", JsonArray(mine.map { h ->
                        buildJsonObject {
                            put("homeServerId", h.id); put("jellyfinServerId", h.jellyfinServerId); put("name", h.name)
                            put("lanBaseUrl", h.lanBaseUrl); put("ingressMode", h.ingressMode); put("funnelHostname", h.funnelHostname)
                            put("updatedAt", h.updatedAt.toString()); put("hubLastSeenAt", h.hubLastSeenAt?.toString())
                            put("serverKind", h.serverKind)
                        }
                    }))
                }
            }
            method == "DELETE" && path == "/v1/account/me" -> {
                val a = session().account
                sessions.values.removeIf { it.account === a }
                homeServers.values.removeIf { it.account === a }
                pairings.values.removeIf { it.account === a }
                reissues.values.removeIf { it.session.account === a }
                accounts.remove(a.email)
                null
            }
            method == "GET" && path == "/v1/account/devices" -> session().let { me ->
                buildJsonObject {
                    put("devices", JsonArray(sessions.values.filter { it.account === me.account }.sortedBy { it.createdAt }.map {
                        buildJsonObject {
                            put("sessionId", it.id); put("deviceLabel", it.deviceLabel); put("platform", it.platform)
                            put("createdAt", it.createdAt.toString()); put("lastSeenAt", it.lastSeenAt.toString())
                            put("current", it === me)
                        }
                    }))
                }
            }
            method == "DELETE" && parts.size == 4 && path.startsWith("/v1/account/devices/") -> {
                val me = session()
                val victim = sessions.values.firstOrNull { it.id == parts[3] && it.account === me.account }
                    ?: throw CpError(404, "device_not_found", "That device is no longer signed in.")
                if (victim === me) throw CpError(409, "cannot_revoke_current_session", "Sign out to end this device's session.")
                sessions.remove(victim.token)
                null
            }
            method == "POST" && path == "/v1/purchases/web/checkout" -> {
                val me = session()
                val product = body.str("product") ?: PRODUCT
                if (product != PRODUCT) throw CpError(400, "unknown_product", "Unknown product.")
                val id = secret(8)
                checkouts[id] = me.account.id
                buildJsonObject { put("checkoutUrl", "$baseUrl/checkout/$id") }
            }
            method == "POST" && path == "/v1/purchases/play/verify" -> {
                session()
                // No store to ask: a receipt is never taken as paid here.
                buildJsonObject { put("entitled", false); put("receiptStatus", "unverified") }
            }
            method == "POST" && path == "/v1/home-servers" -> {
                val me = session()
                val name = body.str("name") ?: throw CpError(400, "invalid_request", "A name is needed.")
                val lan = body.str("lanBaseUrl") ?: throw CpError(400, "invalid_request", "A LAN address is needed.")
                val jfId = body.str("jellyfinServerId")
                val existing = homeServers.values.firstOrNull { it.account === me.account && jfId != null && it.jellyfinServerId == jfId }
                val h = existing?.also { it.name = name; it.lanBaseUrl = lan; it.serverKind = body.str("serverKind") ?: it.serverKind; it.updatedAt = now }
                    ?: CpHomeServer(UUID.randomUUID().toString(), me.account, name, lan, jfId, body.str("serverKind")).also { homeServers[it.id] = it }
                buildJsonObject {
                    put("homeServerId", h.id); put("jellyfinServerId", h.jellyfinServerId)
                    put("created", existing == null); put("serverKind", h.serverKind)
                }
            }
            parts.size >= 4 && parts[1] == "home-servers" -> homeServerCall(method, parts, body, session(), now)
            method == "POST" && path == "/v1/remote/enable" -> {
                val me = session()
                val h = server(me, body.str("homeServerId"))
                requireEntitled(me)
                h.desiredMode = "funnel"; h.desiredAt = now; h.desiredBy = me.deviceLabel
                buildJsonObject {
                    put("ingressMode", "funnel"); put("provisioning", if (h.tailnetNodeId == null) "pending" else "ready")
                    putJsonObject("funnel") { put("port", FUNNEL_PORT) }
                    h.scopedToken?.let { t -> putJsonObject("scopedJellyfin") { put("userId", h.scopedUserId); put("token", t) } }
                }
            }
            method == "POST" && path == "/v1/remote/disable" -> {
                val me = session()
                val h = server(me, body.str("homeServerId"))
                h.ingressMode = "off"; h.desiredMode = "off"; h.desiredAt = now; h.desiredBy = me.deviceLabel; h.updatedAt = now
                null
            }
            method == "GET" && path == "/v1/remote/status" -> status(server(session(), query["homeServerId"]))
            method == "POST" && path == "/v1/remote/desired" -> {
                val me = session()
                val h = server(me, body.str("homeServerId"))
                val mode = body.str("mode")?.takeIf { it == "funnel" || it == "off" }
                    ?: throw CpError(400, "invalid_mode", "Mode is funnel or off.")
                if (mode == "funnel") requireEntitled(me)
                h.desiredMode = mode; h.desiredAt = now; h.desiredBy = me.deviceLabel
                status(h)
            }
            method == "POST" && path == "/v1/pairing/codes" -> {
                val me = session()
                val purpose = body.str("purpose") ?: "device"
                val h = if (purpose == "companion_claim") null else server(me, body.str("homeServerId"))
                val bind = body["bindScopedToken"]?.jsonPrimitive?.booleanOrNull == true
                if (bind && h?.scopedToken == null) throw CpError(409, "scope_missing", "The home server has no scoped access yet.")
                var code: String
                do { code = "PAIR-" + (1..6).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("") } while (code in pairings)
                val p = CpPairing(UUID.randomUUID().toString(), code, me.account, h, bind, purpose, now.plus(PAIRING_LIFE))
                pairings[code] = p
                buildJsonObject {
                    put("code", code); put("qrPayload", "calrolia://pair?code=$code"); put("expiresAt", p.expiresAt.toString())
                    put("pairingCodeId", p.id)
                }
            }
            method == "POST" && path == "/v1/pairing/redeem" -> {
                val p = pairings[body.str("code")?.trim()?.uppercase()]
                    ?: throw CpError(404, "invalid_code", "That pairing code isn't right.")
                if (p.redeemed) throw CpError(410, "code_used", "That pairing code was already used.")
                if (p.expiresAt.isBefore(now)) throw CpError(410, "code_expired", "That pairing code has expired.")
                if (p.account.email !in accounts) throw CpError(404, "invalid_code", "That pairing code isn't right.")
                p.redeemed = true
                val ns = newSession(p.account, body)
                buildJsonObject {
                    put("accountId", p.account.id); put("sessionToken", ns.token); put("entitled", entitled(p.account))
                    p.homeServer?.let { h ->
                        put("homeServer", pairedServer(h))
                        if (p.bindScoped) putJsonObject("scopedJellyfin") { put("userId", h.scopedUserId); put("token", h.scopedToken); put("shared", true) }
                    }
                }
            }
            method == "POST" && path == "/v1/pairing/reissue" -> {
                val me = session()
                requireEntitled(me)
                val h = body.str("homeServerId")?.let { server(me, it) }
                    ?: homeServers.values.singleOrNull { it.account === me.account }
                    ?: throw CpError(404, "home_server_not_found", "No home server to ask.")
                if (liveReissues(h).count { it.session === me } >= REISSUE_LIMIT)
                    throw CpError(429, "reissue_request_limit_reached", "Too many requests: pair this device again from the home PC.")
                val r = CpReissue(UUID.randomUUID().toString(), me, h, body.str("reason"), now, now.plus(REISSUE_LIFE))
                reissues[r.id] = r
                buildJsonObject { put("reissueId", r.id); put("status", "pending"); put("expiresAt", r.expiresAt.toString()) }
            }
            method == "GET" && path == "/v1/pairing/reissue" -> {
                val me = session()
                val r = reissues.values.filter { it.session === me }.maxByOrNull { it.requestedAt }
                    ?: throw CpError(404, "reissue_not_found", "No re-issue was asked for.")
                buildJsonObject {
                    put("reissueId", r.id)
                    put("status", when { r.fulfilled -> "fulfilled"; r.expiresAt.isBefore(now) -> "expired"; else -> "pending" })
                    put("requestedAt", r.requestedAt.toString()); put("expiresAt", r.expiresAt.toString())
                    if (r.fulfilled) {
                        put("homeServer", pairedServer(r.homeServer))
                        putJsonObject("scopedJellyfin") { put("userId", r.scopedUserId); put("token", r.scopedToken) }
                    }
                }
            }
            method == "DELETE" && path == "/v1/pairing/reissue" -> {
                val me = session()
                reissues.values.removeIf { it.session === me && it.fulfilled }
                null
            }
            else -> throw CpError(404, "not_found", "No route $method $path.")
        }
    }

    /** `/v1/home-servers/{id}/...`: the owner's calls about one home server. */
    private fun homeServerCall(method: String, parts: List<String>, body: JsonObject, me: CpSession, now: Instant): JsonElement? {
        val h = server(me, parts[2])
        return when {
            method == "PUT" && parts[3] == "scope" -> {
                h.allowedLibraryIds = body["allowedLibraryIds"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                h.scopedUserId = body.str("scopedJellyfinUserId")
                h.scopedToken = body.str("scopedJellyfinToken")?.takeIf { it.isNotBlank() }
                    ?: throw CpError(400, "invalid_request", "A scoped token is needed.")
                h.updatedAt = now
                null
            }
            method == "POST" && parts[3] == "ingress" -> {
                h.funnelHostname = body.str("funnelHostname")?.takeIf { it.isNotBlank() }
                    ?: throw CpError(400, "invalid_request", "A funnel host is needed.")
                h.tailnetNodeId = body.str("tailnetNodeId")
                h.ingressMode = "funnel"; h.updatedAt = now
                null
            }
            method == "POST" && parts[3] == "enable-result" -> {
                val ok = body["ok"]?.jsonPrimitive?.booleanOrNull ?: throw CpError(400, "invalid_request", "ok is needed.")
                h.lastEnableError = if (ok) null else body.str("errorCode") ?: "unknown"
                if (!ok) h.ingressMode = "off"
                buildJsonObject { put("status", if (ok) "ok" else "failed"); put("lastEnableError", h.lastEnableError) }
            }
            method == "GET" && parts[3] == "hub-poll" -> {
                h.hubLastSeenAt = now
                val expired = reissues.values.filter { it.homeServer === h && !it.fulfilled && !it.expiresAt.isAfter(now) }
                buildJsonObject {
                    put("desiredIngressMode", h.desiredMode); put("desiredUpdatedAt", h.desiredAt?.toString()); put("desiredBy", h.desiredBy)
                    put("hasScope", h.scopedToken != null)
                    put("pendingReissues", JsonArray(liveReissues(h).map(::pending)))
                    put("lapsedReissuePurposes", JsonArray(expired.map { JsonPrimitive(SCOPED_PURPOSE) }.distinct()))
                }
            }
            method == "GET" && parts[3] == "reissue-requests" -> buildJsonObject {
                put("requests", JsonArray(liveReissues(h).map(::pending)))
                put("lapsed", JsonArray(reissues.values.filter { it.homeServer === h && !it.fulfilled && !it.expiresAt.isAfter(now) }
                    .map { JsonPrimitive(it.id) }))
            }
            method == "PUT" && parts[3] == "reissue-requests" && parts.size == 5 -> {
                val r = reissues[parts[4]]?.takeIf { it.homeServer === h && it.expiresAt.isAfter(now) }
                    ?: throw CpError(404, "reissue_not_found", "That request is gone.")
                r.scopedUserId = body.str("scopedJellyfinUserId")
                r.scopedToken = body.str("scopedJellyfinToken")?.takeIf { it.isNotBlank() }
                    ?: throw CpError(400, "invalid_request", "A scoped token is needed.")
                buildJsonObject { put("status", "fulfilled"); put("expiresAt", r.expiresAt.toString()) }
            }
            else -> throw CpError(404, "not_found", "No route $method ${parts.joinToString("/")}.")
        }
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod.uppercase()
        val (status, text, type) = try {
            if (method == "GET" && path.startsWith("/checkout/")) {
                // The page a browser opens: there is no payment to take, so the account stays unpaid.
                val known = synchronized(this) { path.removePrefix("/checkout/") in checkouts }
                Triple(if (known) 200 else 404, "<html><body><h1>Calrolia checkout (stand-in)</h1>" +
                    "<p>No payment is taken here; the account stays unpaid.</p></body></html>", "text/html; charset=utf-8")
            } else {
                val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
                val raw = ex.requestBody.readBytes().decodeToString()
                val body = if (raw.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(raw) as JsonObject }
                    .getOrElse { throw CpError(400, "invalid_request", "The body is not a JSON object.") }
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val s = synchronized(this) { token?.let { sessions[it] }?.also { it.lastSeenAt = Instant.now() } }
                val out = handle(method, path, query, body, s)
                if (out == null) Triple(204, "", null) else Triple(200, out.toString(), "application/json")
            }
        } catch (e: CpError) {
            Triple(e.status, buildJsonObject { putJsonObject("error") { put("code", e.code); put("message", e.message) } }.toString(), "application/json")
        } catch (e: Exception) {
            Triple(500, buildJsonObject { putJsonObject("error") { put("code", "internal"); put("message", e.toString()) } }.toString(), "application/json")
        }
        val bytes = text.toByteArray()
        type?.let { ex.responseHeaders["Content-Type"] = it }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { if (bytes.isNotEmpty()) it.write(bytes) }
    }

    companion object {
        const val PRODUCT = "remote_unlock"
        private const val SCOPED_PURPOSE = "remote_playback"
        private const val FUNNEL_PORT = 443
        private const val REISSUE_LIMIT = 3
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val CODE_LIFE = Duration.ofMinutes(15)
        private val PAIRING_LIFE = Duration.ofMinutes(10)
        private val REISSUE_LIFE = Duration.ofHours(24)
        private val SESSION_LIFE = Duration.ofDays(90)

        /** Starts on 127.0.0.1:[port] (0 = any free port); [log] hears each "emailed" code. */
        fun start(port: Int = 0, log: (String) -> Unit = ::println): ControlPlaneStandIn {
            val standIn = ControlPlaneStandIn(log)
            standIn.http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 32).apply {
                createContext("/") { standIn.serve(it) }
                executor = java.util.concurrent.Executors.newFixedThreadPool(4) { r -> Thread(r, "control-plane").apply { isDaemon = true } }
                start()
            }
            return standIn
        }
    }
}

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

/** `--port N`: serves until stopped, printing each sign-in code it "emails". */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val cp = ControlPlaneStandIn.start(opts["--port"]?.toIntOrNull() ?: 0)
    println("Control-plane stand-in at ${cp.baseUrl}")
    CountDownLatch(1).await()
}
