// A stand-in for the Calrolia companion: the container a NAS owner starts beside their Jellyfin server from the
// compose file the setup wizard writes (ComposeGenerator), for development and tests. It listens on the home
// network (port 48090) and answers the four calls the program makes, from its own state and media folder (the
// folder the container sees as /media), doing the work against the Jellyfin server at CALROLIA_JELLYFIN_URL:
//   GET  /calrolia/status  what it knows: the server (reachable, name, first-run wizard done), the claim, Tailscale;
//   POST /calrolia/plan    signs in as the server's administrator (none yet on a fresh server) and plans one
//                          library per top-level media folder from the files it holds, against the libraries the
//                          server already has;
//   POST /calrolia/claim   redeems the one-time claim code at the control plane, checks the approved plan still
//                          stands, runs the fresh server's first-run wizard, creates the planned libraries and hands
//                          back the claim token;
//   GET  /calrolia/purchases the purchase list brought in on this computer, as the hub answers it (purchaseList).
// Tailscale is a device too: after the claim the companion reports a pending Tailscale sign-in, then a pending
// Funnel approval, each with its link (to the holder of the claim token). The links are pages of this stand-in;
// opening one, as the phone would, finishes that step, and the companion then reports its tailnet. With Funnel on,
// the companion, as the hub beside the server, registers the server with the claiming account's control plane and
// reports where it is published (the ingress); no Tailscale reaches it here, so that address is the server's own.
package com.calrolia.stubs.companion

import com.calrolia.stubs.jellyfin.AUDIO_EXT
import com.calrolia.stubs.jellyfin.BOOK_EXT
import com.calrolia.stubs.jellyfin.IMAGE_EXT
import com.calrolia.stubs.jellyfin.VIDEO_EXT
import com.calrolia.stubs.jellyfin.purchaseList
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** A refusal, answered as the companion's `{"error":{"code","message"}}` box. */
private class CompanionError(val status: Int, val code: String, override val message: String) : Exception(message)

/** One library the plan would create. */
private data class Planned(val folder: String, val name: String, val type: String, val path: String, val why: String)

/** A plan as worked out from the folders and the server, and its fingerprint. */
private class Plan(val serverName: String?, val bootstrap: Boolean, val create: List<Planned>, val keep: List<Pair<String, String>>,
    val differs: List<JsonObject>, val skipped: List<Pair<String, String>>) {
    val fingerprint: String = MessageDigest.getInstance("SHA-256").digest(
        (listOf("bootstrap=$bootstrap", "name=$serverName") + create.map { "${it.folder}|${it.name}|${it.type}|${it.path}" } +
            keep.map { "keep ${it.first}|${it.second}" }).joinToString("\n").toByteArray(),
    ).let { HexFormat.of().formatHex(it).take(16) }
}

class CompanionStandIn private constructor(
    private val mediaDir: File,
    private val jellyfinUrl: String,
    private val controlPlaneUrl: String?,
    private val serverMediaRoot: String,
) : Closeable {
    private lateinit var http: HttpServer
    private val random = SecureRandom()
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()
    private val companionId = UUID.randomUUID().toString()

    private var claimToken: String? = null
    private var claimedBy: String? = null
    private var session: String? = null
    private var adminToken: String? = null
    private var loginNonce: String? = null
    private var funnelNonce: String? = null
    private var tailnet: String? = null
    private var funnelOn = false

    /** The companion's root URL on the home network. */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    /** The account the companion was claimed for (the control plane's account id), once claimed. */
    val claimedAccount: String? @Synchronized get() = claimedBy

    override fun close() = http.stop(0)

    // ---- the calls ----

    private fun status(bearer: String?): JsonObject {
        val info = serverInfo(jellyfinUrl)
        val holder = claimToken != null && bearer == claimToken
        val needsLogin = claimToken != null && tailnet == null
        val needsFunnel = tailnet != null && !funnelOn
        return buildJsonObject {
            put("product", PRODUCT)
            put("companionId", companionId)
            put("version", VERSION)
            put("claimed", claimToken != null)
            put("claimable", claimToken == null && info != null)
            putJsonObject("server") {
                put("reachable", info != null)
                put("url", jellyfinUrl)
                info?.let { put("serverName", it.str("ServerName")); put("startupWizardCompleted", it.bool("StartupWizardCompleted")) }
            }
            putJsonObject("tailscale") {
                put("needsLogin", needsLogin)
                if (needsLogin && holder) put("loginUrl", "$baseUrl/tailscale/login/$loginNonce")
                put("needsFunnelEnable", needsFunnel)
                if (needsFunnel && holder) put("funnelEnableUrl", "$baseUrl/tailscale/funnel/$funnelNonce")
                tailnet?.let { put("tailnet", it) }
            }
            put("claimCode", true)
            if (claimToken != null) {
                put("sessionSource", "own-claim")
                putJsonObject("credential") { put("state", if (adminToken != null) "held" else "missing") }
            }
            put("why", when {
                info == null -> "server_unreachable"
                claimToken == null -> "unclaimed"
                needsLogin -> "tailscale_login"
                needsFunnel -> "funnel_enable"
                else -> "ready"
            })
        }
    }

    private fun plan(body: JsonObject): JsonObject {
        if (claimToken != null) throw CompanionError(409, "already_claimed", "This companion is already set up for a Calrolia account.")
        val plan = work(body)
        return buildJsonObject {
            put("planFingerprint", plan.fingerprint)
            plan.serverName?.let { put("serverName", it) }
            put("bootstrap", plan.bootstrap)
            put("writes", plan.bootstrap || plan.create.isNotEmpty())
            putJsonArray("create") {
                plan.create.forEach { p -> add(buildJsonObject { put("folder", p.folder); put("name", p.name); put("type", p.type); put("path", p.path); put("why", p.why) }) }
            }
            putJsonArray("keep") { plan.keep.forEach { (folder, library) -> add(buildJsonObject { put("folder", folder); put("library", library) }) } }
            put("differs", JsonArray(plan.differs))
            putJsonArray("skipped") { plan.skipped.forEach { (folder, why) -> add(buildJsonObject { put("folder", folder); put("why", why) }) } }
            putJsonObject("transcoding") {
                val chip = File("/dev/dri").isDirectory
                put("hardware", if (chip) "vaapi" else "none")
                put("apply", chip)
                put("why", if (chip) "graphics_device" else "no_graphics_device")
                put("line", if (chip) "Your server will use the NAS's graphics chip to convert video." else "No graphics chip was passed in, so your server converts video on its processor.")
            }
        }
    }

    private fun claim(body: JsonObject): JsonObject {
        if (claimToken != null) throw CompanionError(409, "already_claimed", "This companion is already set up for a Calrolia account.")
        val code = body.str("claimCode")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw CompanionError(400, "claim_code_required", "A claim code from your Calrolia account is needed.")
        val bringUp = body["bringUp"] as? JsonObject
        val info = serverInfo(body.str("jellyfinUrl") ?: jellyfinUrl) ?: throw unreachable()
        if (info.bool("StartupWizardCompleted") == false && bringUp == null) {
            throw CompanionError(409, "server_not_set_up", "Your server is not set up yet; approve the plan first.")
        }
        // The plan is worked out again: only the one approved may be carried out.
        val plan = bringUp?.let { up ->
            work(body).also { if (it.fingerprint != up.str("planFingerprint")) throw CompanionError(409, "plan_changed", "Your folders or your server changed since the plan was made. Look at the plan again.") }
        }
        val account = redeem(code)
        val server = body.str("jellyfinUrl") ?: jellyfinUrl
        val user = body.str("adminUser").orEmpty().trim()
        val password = body.str("adminPassword").orEmpty()
        if (plan?.bootstrap == true) {
            call("POST", "$server/Startup/Configuration", buildJsonObject { plan.serverName?.let { put("ServerName", it) }; put("UICulture", "en-US") })
            call("POST", "$server/Startup/User", buildJsonObject { put("Name", user); put("Password", password) })
            call("POST", "$server/Startup/Complete", null)
        }
        val token = body.str("adminToken") ?: signIn(server, user, password)
        plan?.create?.forEach { p ->
            call("POST", "$server/Library/VirtualFolders?name=${enc(p.name)}&collectionType=${enc(p.type)}&paths=${enc(p.path)}&refreshLibrary=true", null, token)
        }
        adminToken = token
        claimedBy = account
        claimToken = secret()
        loginNonce = secret()
        return buildJsonObject {
            put("claimToken", claimToken)
            putJsonObject("tailscale") { put("loginUrl", "$baseUrl/tailscale/login/$loginNonce") }
            put("why", "claimed")
        }
    }

    /** The pages behind the Tailscale links: each finishes its step when its one-time link is opened. */
    private fun tailscalePage(path: String): String? = when {
        loginNonce != null && path == "/tailscale/login/$loginNonce" -> {
            loginNonce = null
            tailnet = "tail" + secret().take(6).lowercase() + ".ts.net"
            funnelNonce = secret()
            "Signed in to Tailscale as tailnet $tailnet. You can close this page."
        }
        funnelNonce != null && path == "/tailscale/funnel/$funnelNonce" -> {
            funnelNonce = null
            funnelOn = true
            publish()
            "Funnel is on for $tailnet. You can close this page."
        }
        else -> null
    }

    // ---- the work ----

    /** Registers the server with the claiming account and reports the address Funnel publishes it at. */
    private fun publish() {
        val plane = controlPlaneUrl ?: return
        val token = session ?: return
        val info = serverInfo(jellyfinUrl) ?: return
        val row = postJson(client, "$plane/v1/home-servers", buildJsonObject {
            put("name", info.str("ServerName") ?: "Jellyfin"); put("lanBaseUrl", jellyfinUrl); put("jellyfinServerId", info.str("Id")); put("serverKind", "jellyfin")
        }, token)?.takeIf { it.statusCode() in 200..299 }?.let { runCatching { Json.parseToJsonElement(it.body()).jsonObject.str("homeServerId") }.getOrNull() } ?: return
        postJson(client, "$plane/v1/home-servers/$row/ingress", buildJsonObject { put("tailnetNodeId", companionId); put("funnelHostname", jellyfinUrl) }, token)
    }

    /** The plan for [body]'s server, admin and media root, checking the admin on a server that is set up. */
    private fun work(body: JsonObject): Plan {
        val server = body.str("jellyfinUrl") ?: jellyfinUrl
        val info = serverInfo(server) ?: throw unreachable()
        val fresh = info.bool("StartupWizardCompleted") == false
        val user = body.str("adminUser").orEmpty().trim()
        if (user.isEmpty()) throw CompanionError(400, "admin_required", "Type the name of your server's administrator.")
        val existing: List<JsonObject> = if (fresh) emptyList() else {
            if (body.bool("allowConfiguredServer") != true) {
                throw CompanionError(409, "configured_server", "Your server is already set up; Calrolia will not change it without your say.")
            }
            val token = body.str("adminToken") ?: signIn(server, user, body.str("adminPassword").orEmpty())
            call("GET", "$server/Library/VirtualFolders", null, token)?.jsonArray?.map { it.jsonObject }.orEmpty()
        }
        val mediaRoot = body.str("mediaRoot") ?: MEDIA_MOUNT
        val folderRoot = if (mediaRoot.trimEnd('/') == MEDIA_MOUNT) mediaDir else File(mediaRoot)
        val root = (body.str("serverMediaRoot") ?: serverMediaRoot).trimEnd('/')
        val create = mutableListOf<Planned>(); val keep = mutableListOf<Pair<String, String>>()
        val differs = mutableListOf<JsonObject>(); val skipped = mutableListOf<Pair<String, String>>()
        folderRoot.listFiles().orEmpty().filter { it.isDirectory && !it.name.startsWith(".") }.sortedBy { it.name.lowercase() }.forEach { dir ->
            val path = "$root/${dir.name}"
            val typed = typeOf(dir)
            if (typed == null) {
                skipped += dir.name to "Holds no films, shows, music, photos or books."
                return@forEach
            }
            val (type, why) = typed
            val holder = existing.firstOrNull { lib -> lib["Locations"]?.jsonArray?.any { it.jsonPrimitive.content.trimEnd('/') == path } == true }
            when {
                holder == null -> create += Planned(dir.name, dir.name.replaceFirstChar { it.uppercase() }, type, path, why)
                holder.str("CollectionType") == type -> keep += dir.name to holder.str("Name").orEmpty()
                else -> differs += buildJsonObject {
                    put("folder", dir.name); put("library", holder.str("Name")); put("was", holder.str("CollectionType")); put("wanted", type)
                    put("why", "It is a ${holder.str("CollectionType")} library, but the folder holds $why.")
                }
            }
        }
        val name = body.str("serverName") ?: info.str("ServerName")
        return Plan(name, fresh, create, keep, differs, skipped)
    }

    /** The Jellyfin library type of [dir] from the files it holds, and why; null when it holds no media. */
    private fun typeOf(dir: File): Pair<String, String>? {
        val files = dir.walkTopDown().filter { it.isFile && !it.name.startsWith(".") }.map { it.extension.lowercase() }.toList()
        val video = files.count { it in VIDEO_EXT }
        val seasons = dir.walkTopDown().maxDepth(2).any { it.isDirectory && SEASON.matches(it.name) }
        val counts = listOf(
            (if (seasons) "tvshows" else "movies") to video,
            "music" to files.count { it in AUDIO_EXT },
            "books" to files.count { it in BOOK_EXT },
            // Pictures beside video are its posters, not photos.
            "homevideos" to if (video > 0) 0 else files.count { it in IMAGE_EXT },
        )
        val (type, n) = counts.maxBy { it.second }
        if (n == 0) return null
        val what = mapOf("tvshows" to "episodes in season folders", "movies" to "video files", "music" to "audio files", "books" to "books", "homevideos" to "photos")
        return type to "$n ${what.getValue(type)}"
    }

    private fun serverInfo(server: String): JsonObject? =
        runCatching { call("GET", "$server/System/Info/Public", null)?.jsonObject }.getOrNull()

    private fun signIn(server: String, user: String, password: String): String {
        val answer = try {
            call("POST", "$server/Users/AuthenticateByName", buildJsonObject { put("Username", user); put("Pw", password) })
        } catch (e: CompanionError) {
            if (e.status == 401) throw CompanionError(401, "bad_credentials", "Your server did not accept that administrator name and password.")
            throw e
        }?.jsonObject
        if (answer?.get("User")?.jsonObject?.get("Policy")?.jsonObject?.bool("IsAdministrator") != true) {
            throw CompanionError(403, "not_admin", "That account is not an administrator of your server.")
        }
        return answer.str("AccessToken") ?: throw unreachable()
    }

    /** Redeems the one-time claim code at the control plane; the account it belongs to. */
    private fun redeem(code: String): String {
        val plane = controlPlaneUrl ?: throw CompanionError(503, "no_control_plane", "This companion cannot reach your Calrolia account.")
        val redeemed = redeemClaimCode(client, plane, code, "Calrolia companion", "companion")
        session = redeemed.sessionToken
        redeemed.accountId?.let { return it }
        if (!redeemed.reached) throw CompanionError(503, "no_control_plane", "This companion cannot reach your Calrolia account.")
        throw CompanionError(403, "invalid_claim_code", redeemed.refusal ?: "That claim code was not accepted.")
    }

    /** One call to the server; its JSON answer (null when empty), or a refusal saying what the server said. */
    private fun call(method: String, url: String, body: JsonObject?, token: String? = null): kotlinx.serialization.json.JsonElement? {
        val auth = "MediaBrowser Client=\"Calrolia Companion\", Device=\"NAS\", DeviceId=\"$companionId\", Version=\"$VERSION\"" +
            (token?.let { ", Token=\"$it\"" } ?: "")
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(10)).header("Authorization", auth)
            .header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it.toString()) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = runCatching { client.send(request, HttpResponse.BodyHandlers.ofString()) }.getOrElse { throw unreachable() }
        if (response.statusCode() !in 200..299) {
            throw CompanionError(response.statusCode(), "server_refused", "Your server refused ${method.lowercase()} ${URI(url).path} (${response.statusCode()}).")
        }
        return response.body().takeIf { it.isNotBlank() }?.let(Json::parseToJsonElement)
    }

    private fun unreachable() = CompanionError(502, "server_unreachable", "The companion cannot reach your server at $jellyfinUrl.")

    private fun secret(): String = ByteArray(12).also(random::nextBytes).let { HexFormat.of().formatHex(it) }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val method = ex.requestMethod.uppercase()
        val (status, text, type) = try {
            synchronized(this) {
                if (method == "GET" && path.startsWith("/tailscale/")) {
                    val page = tailscalePage(path)
                    Triple(if (page == null) 404 else 200, "<html><body><p>${page ?: "This link is not valid any more."}</p></body></html>", "text/html; charset=utf-8")
                } else if (method == "GET" && path == "/calrolia/purchases") {
                    purchaseList(mediaDir)
                } else {
                    val raw = ex.requestBody.readBytes().decodeToString()
                    val body = if (raw.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(raw).jsonObject }
                        .getOrElse { throw CompanionError(400, "invalid_request", "The body is not a JSON object.") }
                    val out = when {
                        method == "GET" && path == "/calrolia/status" -> status(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
                        method == "POST" && path == "/calrolia/plan" -> plan(body)
                        method == "POST" && path == "/calrolia/claim" -> claim(body)
                        else -> throw CompanionError(404, "not_found", "No route $method $path.")
                    }
                    Triple(200, out.toString(), "application/json")
                }
            }
        } catch (e: CompanionError) {
            Triple(e.status, buildJsonObject { putJsonObject("error") { put("code", e.code); put("message", e.message) } }.toString(), "application/json")
        }
        val bytes = text.toByteArray()
        ex.responseHeaders["Content-Type"] = type
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PRODUCT = "calrolia-companion"
        const val VERSION = "1.1.6"
        /** The port the program looks for the companion on, beside the server's address. */
        const val DEFAULT_PORT = 48090
        /** Where the compose file mounts the media folder in the container. */
        private const val MEDIA_MOUNT = "/media"
        private val SEASON = Regex("(?i)^(season\\s*\\d+|specials)$")

        /**
         * Starts on 127.0.0.1:[port] (0 = any free port) beside the server at [jellyfinUrl], with [mediaDir] as its
         * /media; [serverMediaRoot] is where the server sees that folder (the same folder, by default).
         */
        fun start(mediaDir: File, jellyfinUrl: String, controlPlaneUrl: String?, port: Int = 0, serverMediaRoot: String = mediaDir.absolutePath): CompanionStandIn {
            val standIn = CompanionStandIn(mediaDir, jellyfinUrl.trimEnd('/'), controlPlaneUrl?.trimEnd('/'), serverMediaRoot)
            standIn.http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16).apply {
                createContext("/") { standIn.serve(it) }
                executor = java.util.concurrent.Executors.newFixedThreadPool(2) { r -> Thread(r, "companion").apply { isDaemon = true } }
                start()
            }
            return standIn
        }
    }
}

/** What the control plane said of a claim code: the account it belongs to and the session it opened, or its refusal; [reached] is false when it did not answer. */
internal class Redeemed(val accountId: String?, val refusal: String?, val reached: Boolean, val sessionToken: String? = null)

/** POSTs [body] to [url], as the session [token] when given; the answer, or null when nothing answered. */
internal fun postJson(client: HttpClient, url: String, body: JsonObject, token: String? = null): HttpResponse<String>? {
    val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json")
        .apply { token?.let { header("Authorization", "Bearer $it") } }
        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()
    return runCatching { client.send(request, HttpResponse.BodyHandlers.ofString()) }.getOrNull()
}

/** Redeems a one-time claim [code] at the control plane [plane] as the device [label] on [platform] (the companion, or a server). */
internal fun redeemClaimCode(client: HttpClient, plane: String, code: String, label: String, platform: String): Redeemed {
    val response = postJson(client, "${plane.trimEnd('/')}/v1/pairing/redeem",
        buildJsonObject { put("code", code); put("deviceLabel", label); put("platform", platform) }) ?: return Redeemed(null, null, false)
    val json = runCatching { Json.parseToJsonElement(response.body()).jsonObject }.getOrNull()
    if (response.statusCode() !in 200..299) return Redeemed(null, json?.get("error")?.jsonObject?.str("message"), true)
    return Redeemed(json?.str("accountId"), "That claim code was not accepted.", true, json?.str("sessionToken"))
}

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
private fun enc(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

/** `--media DIR --jellyfin URL [--control-plane URL] [--port N] [--server-media-root PATH]`: serves until stopped. */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val media = File(opts["--media"] ?: error("--media DIR is needed: the folder the container sees as /media"))
    val jellyfin = opts["--jellyfin"] ?: System.getenv("CALROLIA_JELLYFIN_URL") ?: "http://127.0.0.1:8096"
    val companion = CompanionStandIn.start(media, jellyfin, opts["--control-plane"], opts["--port"]?.toIntOrNull() ?: CompanionStandIn.DEFAULT_PORT,
        opts["--server-media-root"] ?: media.absolutePath)
    println("Companion stand-in at ${companion.baseUrl}, beside $jellyfin")
    CountDownLatch(1).await()
}
