// A stand-in for a Plex Media Server, for development and tests (not a Plex implementation).
// It serves the part of the Plex HTTP API that Calrolia's Plex backend calls, over the same media folder as the
// Jellyfin stand-in (it calls that stand-in's scan), keeps played state and history in memory, and answers GDM
// (M-SEARCH) on UDP. Start it from a test with PlexStandIn.start(...) or from main() below, which also starts the
// plex.tv stand-in (PlexTvStandIn.kt).
package com.calrolia.stubs.plex

import com.calrolia.stubs.jellyfin.Call
import com.calrolia.stubs.jellyfin.DiscoveryResponder
import com.calrolia.stubs.jellyfin.HttpError
import com.calrolia.stubs.jellyfin.Item
import com.calrolia.stubs.jellyfin.MediaLibrary
import com.calrolia.stubs.jellyfin.contentTypeOf
import com.calrolia.stubs.jellyfin.hashId
import com.calrolia.stubs.jellyfin.MediaStandInArgs
import com.calrolia.stubs.jellyfin.nfoFacts
import com.calrolia.stubs.jellyfin.nfoFile
import com.calrolia.stubs.jellyfin.texts
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One title's played state, as Plex keeps it for the server's owner. */
internal class PlayState(var viewCount: Int = 0, var viewOffset: Long = 0L, var lastViewedAt: Long? = null)

/** One play that counted as watched, for `/status/sessions/history/all`. */
internal class HistoryEntry(val historyKey: Int, val ratingKey: String, val viewedAt: Long)

/** A playback decision made for a session id, so start/stop can find it. */
internal class PlaySession(val ratingKey: String, val transcode: Boolean)

class PlexStandIn private constructor(
    val mediaDir: File,
    val serverName: String,
    /** Whether an X-Plex-Token is an account token this server accepts; a request without a token is a LAN guest. */
    private val acceptsToken: (String) -> Boolean,
    private val logRequests: Boolean,
    private val log: (String) -> Unit,
) : Closeable {
    /** Stable for one media folder and name, so a client sees the same server after a restart. */
    val machineIdentifier: String = hashId("plex-stand-in:" + mediaDir.canonicalPath + ":" + serverName)

    val baseUrl: String get() = http.baseUrl

    val port: Int get() = http.port

    /** The UDP port GDM answers on, or null when GDM is off. */
    val gdmPort: Int? get() = gdm?.port

    private val library = MediaLibrary(mediaDir)
    private val catalog = PlexStandInCatalog(library)
    /**
     * Played state, history, play sessions and subtitle choices live only in this object's memory
     * and start empty with each instance, whereas Plex Media Server keeps watch state and history
     * in its database across restarts.
     */
    private val plays = HashMap<String, PlayState>()
    private val history = mutableListOf<HistoryEntry>()
    private val sessions = HashMap<String, PlaySession>()
    /** Part id → the subtitle stream id selected on it ("0" or absent: none). */
    private val subtitleSelection = HashMap<String, String>()
    private lateinit var http: PlexHttpHost
    private var gdm: DiscoveryResponder? = null

    companion object {
        /**
         * A fixed version string that /identity and the GDM reply report, where a real server
         * reports the version it actually runs.
         */
        const val VERSION = "1.41.3.9314-a0bfb8370"

        /** The protocol's GDM port for servers. */
        const val GDM_PORT = 32414

        /**
         * Scans [mediaDir] and starts serving on [bindAddress]:[httpPort] (0 = any free port); GDM on [gdmPort]
         * (null = off, 0 = a free port), on [gdmBind] (default: [bindAddress]).
         */
        fun start(
            mediaDir: File,
            httpPort: Int = 0,
            gdmPort: Int? = null,
            bindAddress: String = "127.0.0.1",
            serverName: String = "Calrolia Plex Stand-in",
            acceptsToken: (String) -> Boolean = { false },
            gdmBind: String = bindAddress,
            logRequests: Boolean = false,
            log: (String) -> Unit = { System.err.println("[plex-stand-in] $it") },
        ): PlexStandIn {
            require(mediaDir.isDirectory) { "No media folder at $mediaDir" }
            return PlexStandIn(mediaDir, serverName, acceptsToken, logRequests, log).also { it.open(bindAddress, httpPort, gdmPort, gdmBind) }
        }
    }

    // ---- hooks for tests ----

    /** The ratingKey of the item at [relativePath] under the media folder (a file or a folder), or null. */
    fun ratingKeyOf(relativePath: String): String? = catalog.keyOfFile(File(mediaDir, relativePath))

    /** How many times [ratingKey] was watched, and its resume offset in ms. */
    fun playState(ratingKey: String): Pair<Int, Long> = synchronized(this) { plays[ratingKey].let { (it?.viewCount ?: 0) to (it?.viewOffset ?: 0L) } }

    /** The play session ids that have a decision and were not stopped. */
    fun openSessions(): Set<String> = synchronized(this) { sessions.keys.toSet() }

    override fun close() {
        gdm?.close()
        http.close()
    }

    private fun open(bind: String, httpPort: Int, gdmPort: Int?, gdmBind: String) {
        http = PlexHttpHost("plex-stand-in-http", bind, httpPort, this, logRequests, log) { call ->
            val token = call.header("X-Plex-Token") ?: call.q("X-Plex-Token")
            if (token != null && !acceptsToken(token)) throw HttpError(401, "Unauthorized")
        }
        registerRoutes()
        if (gdmPort != null) {
            gdm = runCatching { DiscoveryResponder(InetAddress.getByName(gdmBind), gdmPort, ::gdmReply, log, question = GDM_SEARCH) }
                .getOrElse { close(); throw it }
        }
    }

    /** GDM's answer: an HTTP-like header block naming this server and its HTTP port. */
    private fun gdmReply(): String =
        "HTTP/1.0 200 OK\r\nContent-Type: plex/media-server\r\nResource-Identifier: $machineIdentifier\r\n" +
            "Name: $serverName\r\nPort: $port\r\nVersion: $VERSION\r\nUpdated-At: ${System.currentTimeMillis() / 1000}\r\n\r\n"

    private fun route(method: String, pattern: String, handler: (Call) -> Unit) = http.route(method, pattern, handler)

    private fun Call.container(build: JsonObjectBuilder.() -> Unit) = json(buildJsonObject { putJsonObject("MediaContainer", build) })

    private fun item(c: Call, name: String = "ratingKey"): Item = catalog.byKey(c.p(name)) ?: throw HttpError(404, "No item ${c.p(name)}")

    private fun state(key: String) = plays.getOrPut(key) { PlayState() }

    /** Paging as Plex takes it: X-Plex-Container-Start/Size headers, or the same names as query parameters. */
    private fun Call.page(): Pair<Int, Int?> {
        val start = (header("X-Plex-Container-Start") ?: q("X-Plex-Container-Start"))?.toIntOrNull() ?: 0
        val size = (header("X-Plex-Container-Size") ?: q("X-Plex-Container-Size"))?.toIntOrNull()
        return start.coerceAtLeast(0) to size
    }

    private fun Call.metadataList(items: List<Item>, detail: Boolean = false, build: JsonObjectBuilder.() -> Unit = {}) {
        val (start, size) = page()
        val shown = items.drop(start).let { if (size != null) it.take(size.coerceAtLeast(0)) else it }
        container {
            put("size", shown.size)
            put("totalSize", items.size)
            put("offset", start)
            build()
            putJsonArray("Metadata") { shown.forEach { add(catalog.metadata(it, plays[catalog.keyOf(it)], subtitleSelection, detail)) } }
        }
    }

    private fun scrobble(key: String, now: Long) {
        val s = state(key)
        s.viewCount += 1
        s.viewOffset = 0L
        s.lastViewedAt = now
        history += HistoryEntry(history.size + 1, key, now)
    }

    private fun registerRoutes() {
        route("GET", "/identity") { c ->
            c.container {
                put("size", 0)
                // Always reports a claimed server, whereas a real Plex Media Server reports
                // claimed only once it has been linked to an account.
                put("claimed", true)
                put("machineIdentifier", machineIdentifier)
                put("version", VERSION)
            }
        }
        route("GET", "/library/sections") { c ->
            c.container {
                put("size", catalog.sections.size)
                putJsonArray("Directory") { catalog.sections.forEach { add(catalog.sectionDto(it)) } }
            }
        }
        route("GET", "/library/sections/{id}/all") { c ->
            val section = catalog.section(c.p("id")) ?: throw HttpError(404, "No section ${c.p("id")}")
            val items = catalog.filtered(section, c.q("genre"), c.q("title"), c.q("contentRating"), c.q("type"))
            c.metadataList(catalog.sorted(items, c.q("sort"), plays)) {
                put("librarySectionID", section.key)
                put("librarySectionTitle", section.lib.name)
            }
        }
        route("GET", "/library/sections/{id}/genre") { c ->
            val section = catalog.section(c.p("id")) ?: throw HttpError(404, "No section ${c.p("id")}")
            val genres = catalog.topLevel(section).flatMap { nfoFacts(it).genres }.distinct().sorted()
            c.container {
                put("size", genres.size)
                putJsonArray("Directory") { genres.forEach { g -> addJsonObject { put("key", hashId("genre/$g").take(8)); put("title", g) } } }
            }
        }
        route("GET", "/library/sections/{id}/firstCharacter") { c ->
            val section = catalog.section(c.p("id")) ?: throw HttpError(404, "No section ${c.p("id")}")
            val items = catalog.sorted(catalog.filtered(section, c.q("genre"), c.q("title"), c.q("contentRating")), c.q("sort"), plays)
            // Consecutive runs in the listing's order, so the counts add up to each letter's first row.
            val buckets = mutableListOf<Pair<String, Int>>()
            for (it in items) {
                val first = catalog.sortTitle(it).firstOrNull()?.uppercaseChar()
                val label = if (first != null && first in 'A'..'Z') first.toString() else "#"
                if (buckets.lastOrNull()?.first == label) buckets[buckets.size - 1] = label to buckets.last().second + 1 else buckets += label to 1
            }
            c.container {
                put("size", buckets.size)
                putJsonArray("Directory") { buckets.forEach { (label, n) -> addJsonObject { put("key", label); put("title", label); put("size", n) } } }
            }
        }
        route("GET", "/library/metadata/{ratingKey}") { c -> c.metadataList(listOf(item(c)), detail = true) }
        route("GET", "/library/metadata/{ratingKey}/children") { c -> c.metadataList(catalog.children(item(c))) }
        route("GET", "/library/metadata/{ratingKey}/allLeaves") { c -> c.metadataList(catalog.leaves(item(c))) }
        route("GET", "/library/metadata/{ratingKey}/thumb/{stamp}") { c -> item(c).image?.let { c.file(it, contentTypeOf(it)) } ?: throw HttpError(404, "No poster") }
        route("GET", "/library/metadata/{ratingKey}/art/{stamp}") { c -> item(c).backdrop?.let { c.file(it, contentTypeOf(it)) } ?: throw HttpError(404, "No backdrop") }
        route("GET", "/library/parts/{partId}/{stamp}/{name}") { c ->
            val f = catalog.byKey(c.p("partId"))?.file ?: throw HttpError(404, "No part ${c.p("partId")}")
            c.file(f, contentTypeOf(f))
        }
        route("PUT", "/library/parts/{partId}") { c ->
            val it = catalog.byKey(c.p("partId"))?.takeIf { i -> i.file != null } ?: throw HttpError(404, "No part ${c.p("partId")}")
            val wanted = c.q("subtitleStreamID") ?: throw HttpError(400, "subtitleStreamID missing")
            if (wanted != "0" && catalog.subtitleStreamIds(it).none { id -> id == wanted }) throw HttpError(400, "No subtitle stream $wanted on this part")
            subtitleSelection[c.p("partId")] = wanted
            c.send(200, ByteArray(0), null)
        }
        route("GET", "/library/streams/{streamId}") { c ->
            val f = catalog.subtitleFile(c.p("streamId")) ?: throw HttpError(404, "No stream ${c.p("streamId")}")
            c.file(f, contentTypeOf(f))
        }
        route("GET", "/photo/:/transcode") { c ->
            val source = catalog.imageAt(c.q("url") ?: throw HttpError(400, "url missing")) ?: throw HttpError(404, "No image at ${c.q("url")}")
            c.send(200, scaled(source, c.int("width"), c.int("height")), "image/png")
        }
        route("GET", "/library/onDeck") { c -> c.metadataList(catalog.onDeck(plays)) }
        route("GET", "/hubs/continueWatching/items") { c -> c.metadataList(catalog.inProgress(plays)) }
        route("GET", "/status/sessions/history/all") { c ->
            val entries = history.sortedByDescending { it.viewedAt }.filter { catalog.byKey(it.ratingKey) != null }
            val (start, size) = c.page()
            val shown = entries.drop(start).let { if (size != null) it.take(size) else it }
            c.container {
                put("size", shown.size)
                put("totalSize", entries.size)
                putJsonArray("Metadata") {
                    shown.forEach { e ->
                        val base = catalog.metadata(catalog.byKey(e.ratingKey)!!, plays[e.ratingKey], subtitleSelection, false)
                        add(JsonObject(base + buildJsonObject { put("historyKey", "/status/sessions/history/${e.historyKey}"); put("viewedAt", e.viewedAt / 1000); put("accountID", 1) }))
                    }
                }
            }
        }
        route("PUT", "/:/scrobble") { c -> scrobble(catalog.keyParam(c), System.currentTimeMillis()); c.send(200, ByteArray(0), null) }
        route("PUT", "/:/unscrobble") { c ->
            state(catalog.keyParam(c)).apply { viewCount = 0; viewOffset = 0L }
            c.send(200, ByteArray(0), null)
        }
        route("PUT", "/:/progress") { c ->
            val key = catalog.keyParam(c)
            state(key).viewOffset = c.q("time")?.toLongOrNull()?.coerceAtLeast(0) ?: throw HttpError(400, "time missing")
            c.send(200, ByteArray(0), null)
        }
        route("POST", "/:/timeline") { c ->
            val key = c.q("ratingKey") ?: throw HttpError(400, "ratingKey missing")
            val it = catalog.byKey(key) ?: throw HttpError(404, "No item $key")
            val time = c.q("time")?.toLongOrNull() ?: throw HttpError(400, "time missing")
            val duration = c.q("duration")?.toLongOrNull()?.takeIf { d -> d > 0 } ?: catalog.durationMs(it)
            val s = state(key)
            // Like Plex: past 90 % counts as watched; a stop before that keeps the offset.
            if (c.q("state") == "stopped" && duration > 0 && time >= duration * 9 / 10) scrobble(key, System.currentTimeMillis())
            else s.viewOffset = time.coerceAtLeast(0)
            if (c.q("state") != "stopped") s.lastViewedAt = System.currentTimeMillis()
            c.container { put("size", 0) }
        }
        // The universal transcoder: video over HLS, music as MP3.
        route("GET", "/video/:/transcode/universal/decision") { c -> decision(c, audio = false) }
        route("GET", "/music/:/transcode/universal/decision") { c -> decision(c, audio = true) }
        route("GET", "/video/:/transcode/universal/start.m3u8") { c ->
            val (key, s) = startedSession(c)
            val it = catalog.byKey(key)!!
            val segments = segmentCount(it.file!!)
            val body = buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                val total = catalog.durationMs(it) / 1000.0
                for (n in 0 until segments) {
                    val len = if (n == segments - 1) total - SEGMENT_SECONDS * (segments - 1) else SEGMENT_SECONDS.toDouble()
                    append("#EXTINF:%.3f,\n".format(len.coerceAtLeast(0.1)))
                    append("session/${c.q("session")}/$n.ts\n")
                }
                append("#EXT-X-ENDLIST\n")
            }
            if (!s.transcode) log("start.m3u8 for a direct-play decision (session ${c.q("session")})")
            c.send(200, body.toByteArray(), "application/vnd.apple.mpegurl")
        }
        route("GET", "/video/:/transcode/universal/session/{session}/{segment}") { c ->
            val s = sessions[c.p("session")] ?: throw HttpError(404, "No transcode session ${c.p("session")}")
            val f = catalog.byKey(s.ratingKey)!!.file!!
            val n = c.p("segment").removeSuffix(".ts").toIntOrNull() ?: throw HttpError(404, "No segment")
            val bytes = f.readBytes()
            // Segments are equal byte slices of the untouched source file sent as video/mp2t, not
            // MPEG-TS that Plex's transcoder encodes; e.g. a 2,000-byte file with 3 segments gives
            // slices of (2000 + 2) / 3 = 667 bytes: 0–667, 667–1334 and 1334–2000, and segment 3
            // starts at 2001, past the end, so it is a 404.
            val slice = (bytes.size + segmentCount(f) - 1) / segmentCount(f)
            if (n < 0 || n * slice >= bytes.size) throw HttpError(404, "No segment $n")
            c.send(200, bytes.copyOfRange(n * slice, minOf(bytes.size, (n + 1) * slice)), "video/mp2t")
        }
        route("GET", "/music/:/transcode/universal/start.mp3") { c ->
            val (key, _) = startedSession(c)
            val f = catalog.byKey(key)!!.file!!
            // The source file goes out unchanged under audio/mpeg whatever its format, where Plex
            // would transcode the track to MP3.
            c.file(f, "audio/mpeg")
        }
        route("GET", "/video/:/transcode/universal/stop") { c ->
            sessions.remove(c.q("session") ?: throw HttpError(400, "session missing")) ?: throw HttpError(404, "No transcode session")
            c.send(200, ByteArray(0), null)
        }
    }

    private fun startedSession(c: Call): Pair<String, PlaySession> {
        val sessionId = c.q("session") ?: throw HttpError(400, "session missing")
        val s = sessions[sessionId] ?: throw HttpError(400, "No decision for session $sessionId")
        val path = c.q("path") ?: throw HttpError(400, "path missing")
        if (path != "/library/metadata/${s.ratingKey}") throw HttpError(400, "The session was decided for another item")
        return s.ratingKey to s
    }

    /** The universal decision: direct play when the client allows it and the container plays as is, else a transcode. */
    private fun decision(c: Call, audio: Boolean) {
        val path = c.q("path") ?: throw HttpError(400, "path missing")
        val key = path.removePrefix("/library/metadata/").takeIf { path.startsWith("/library/metadata/") } ?: throw HttpError(400, "Bad path $path")
        val it = catalog.byKey(key) ?: throw HttpError(404, "No item $key")
        val sessionId = c.q("session") ?: c.header("X-Plex-Session-Identifier") ?: throw HttpError(400, "session missing")
        if (it.file == null) throw HttpError(400, "Not a playable item")
        val isAudio = it.kind.mediaType == "Audio"
        if (audio != isAudio && audio) throw HttpError(400, "Not a music item")
        // Direct play hinges only on the client's directPlay flag and the file's extension,
        // whereas Plex also weighs the codecs inside the container and the client's profile.
        val direct = c.q("directPlay") == "1" && it.file!!.extension.lowercase() in DIRECT_PLAY_CONTAINERS
        val burn = c.q("subtitles") == "burn"
        sessions[sessionId] = PlaySession(key, transcode = !direct)
        val meta = catalog.metadata(it, plays[key], subtitleSelection, detail = true, decision = if (direct) "directplay" else "transcode", burn = burn)
        c.container {
            put("size", 1)
            put("generalDecisionCode", 1000)
            put("generalDecisionText", "Direct Play is possible")
            put("mdeDecisionCode", if (direct) 1000 else 1001)
            put("mdeDecisionText", if (direct) "Direct play OK." else "Transcoding is required.")
            putJsonArray("Metadata") { add(meta) }
        }
    }

    private fun segmentCount(f: File): Int = ((catalog.durationMsOfFile(f) / 1000 + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS).toInt().coerceIn(1, maxOf(1, f.length().toInt()))

    /** [source] fitted into width × height (each optional), as PNG. */
    private fun scaled(source: File, width: Int?, height: Int?): ByteArray {
        val image = ImageIO.read(source) ?: throw HttpError(415, "Not an image")
        val w = width?.takeIf { it > 0 } ?: image.width
        val h = height?.takeIf { it > 0 } ?: image.height
        val scale = minOf(w.toDouble() / image.width, h.toDouble() / image.height)
        val out = BufferedImage((image.width * scale).toInt().coerceAtLeast(1), (image.height * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply { drawImage(image, 0, 0, out.width, out.height, null); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(out, "png", it) }.toByteArray()
    }
}

private const val SEGMENT_SECONDS = 10L

/** Containers the stand-in lets a client play as they are; anything else is transcoded. */
private val DIRECT_PLAY_CONTAINERS = setOf("mp4", "m4v", "mkv", "mov", "webm", "mp3", "flac", "m4a", "aac", "ogg", "opus", "wav")

/** What a GDM client sends to find servers. */
private const val GDM_SEARCH = "M-SEARCH * HTTP/1."

private const val USAGE = """Plex Media Server and plex.tv stand-ins for Calrolia (development and tests)

  --make-sample DIR       write the Jellyfin stand-in's sample media folder to DIR (then exit, unless --media is given)
  --media DIR             serve DIR (films, shows, music and photos folders become sections)
  --port N                Plex server HTTP port (default 32400)
  --plex-tv-port N        plex.tv stand-in HTTP port (default 8222; point calrolia.plex_tv_url at it)
  --bind ADDR             address the HTTP servers listen on (default 127.0.0.1)
  --gdm-port N|off        UDP port GDM answers on (default 32414, the protocol's)
  --gdm-bind ADDR         address GDM listens on (default 0.0.0.0, so broadcasts reach it)
  --name NAME             server name (default "Calrolia Plex Stand-in")
  --verbose               log every request to stderr"""

fun main(args: Array<String>) {
    val opts = MediaStandInArgs(USAGE, port = 32400, name = "Calrolia Plex Stand-in", discoveryPort = PlexStandIn.GDM_PORT)
    var tvPort = 8222
    var gdmBind = "0.0.0.0"
    var verbose = false
    val dir = opts.read(args) { arg ->
        when (arg) {
            "--plex-tv-port" -> tvPort = number(arg)
            "--gdm-port" -> discoveryPort = numberOrOff(arg)
            "--gdm-bind" -> gdmBind = value(arg)
            "--verbose" -> verbose = true
            else -> return@read false
        }
        true
    } ?: return
    val (bind, name, gdmPort) = Triple(opts.bind, opts.name, opts.discoveryPort)
    lateinit var tv: PlexTvStandIn
    val server = PlexStandIn.start(dir, opts.port, gdmPort, bind, name, acceptsToken = { tv.isAccountToken(it) }, gdmBind = gdmBind, logRequests = verbose)
    tv = PlexTvStandIn.start(tvPort, bind, servers = listOf(server), onPin = { println("plex.tv PIN ${it}: link it at ${tv.baseUrl}/link") })
    println("Plex stand-in \"$name\" serving ${dir.absolutePath} at ${server.baseUrl}")
    server.gdmPort?.let { println("GDM: UDP $gdmBind:$it answers M-SEARCH") }
    println("plex.tv stand-in at ${tv.baseUrl} (link a PIN at ${tv.baseUrl}/link)")
    Runtime.getRuntime().addShutdownHook(Thread { server.close(); tv.close() })
    CountDownLatch(1).await()
}

/** The Kodi-style `<uniqueid type="imdb">…</uniqueid>` ids of an item's .nfo, as Plex Guid ids (`imdb://…`). */
internal fun nfoGuids(item: Item): List<String> {
    val nfo = nfoFile(item) ?: return emptyList()
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(nfo).documentElement
    val nodes = root.getElementsByTagName("uniqueid")
    return (0 until nodes.length).mapNotNull { i ->
        val e = nodes.item(i) as org.w3c.dom.Element
        val type = e.getAttribute("type").trim().lowercase().ifEmpty { null } ?: return@mapNotNull null
        e.textContent.trim().ifEmpty { null }?.let { "$type://$it" }
    } + root.texts("imdbid").map { "imdb://$it" }
}
