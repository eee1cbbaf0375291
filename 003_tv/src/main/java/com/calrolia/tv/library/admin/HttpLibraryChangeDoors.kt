package com.calrolia.tv.library.admin

import com.calrolia.tv.purchased.PurchasedWalls
import com.calrolia.tv.setup.SetupFolder
import com.calrolia.tv.setup.SetupFolderTally
import com.calrolia.tv.setup.SetupMount
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The admin wire over the server. Libraries are read from the stock
 * `/Library/VirtualFolders` list; renames, added roots and server settings go to
 * Calrolia routes, while creating and removing a library use the stock routes.
 *
 * A failure reads as an answer too: a network error folds to the unreachable
 * status 0, a non-2xx carries its own status and a one-sentence reason.
 */
class HttpLibraryChangeDoors(
    private val clientName: String = "Calrolia",
    private val clientVersion: String = "dev",
    private val deviceName: String = "Calrolia",
    private val deviceId: String = "calrolia-admin",
) : LibraryChangeDoors {

    override suspend fun libraries(baseUrl: String, token: String): LibraryListAnswer =
        withContext(Dispatchers.IO) {
            val wire = request(
                "GET", url(baseUrl, PATH_VIRTUAL_FOLDERS), token,
            )
            val (status, body) = wire.status to wire.body
            when {
                // Status 0 is checked first because it is outside 200..299 and would otherwise
                // read as a refusal.
                status == 0 -> LibraryListAnswer.Unreachable(
                    "Calrolia could not reach your server just now, so it cannot show " +
                        "your libraries. Try again in a moment.",
                )
                status !in 200..299 -> LibraryListAnswer.Refused(status, wireWhy(wire))
                else -> {
                    val rows = parseLibraries(body)
                    if (rows != null) {
                        LibraryListAnswer.Ok(withBrowseWalls(baseUrl, token, rows))
                    } else {
                        // A 2xx with a body that is not a list is not a list it can trust.
                        LibraryListAnswer.Refused(
                            status,
                            "Your server did not make that change. Nothing was altered, so it is safe to try again.",
                        )
                    }
                }
            }
        }

    override suspend fun tally(baseUrl: String, token: String): TallyResult =
        withContext(Dispatchers.IO) {
            val wire = request("GET", url(baseUrl, PATH_SETUP_FOLDERS), token)
            val (status, body) = wire.status to wire.body
            when {
                status == 0 -> TallyResult.Unreachable(
                    "Calrolia could not reach your server just now, so it cannot show " +
                        "your libraries. Try again in a moment.",
                )
                status !in 200..299 -> TallyResult.Refused(status, wireWhy(wire))
                else -> {
                    val tally = parseTally(body)
                    if (tally != null) {
                        TallyResult.Ok(tally)
                    } else {
                        // A 2xx with a body that is not a tally is not the read it asked for.
                        TallyResult.Refused(
                            status,
                            "Your server did not make that change. Nothing was altered, so it is safe to try again.",
                        )
                    }
                }
            }
        }

    override suspend fun rename(baseUrl: String, token: String, libraryId: String, name: String): ChangeAnswer =
        withContext(Dispatchers.IO) {
            post(baseUrl, token, PATH_RENAME, jsonOf("libraryId" to libraryId, "name" to name))
        }

    override suspend fun addRoot(baseUrl: String, token: String, libraryId: String, root: String): ChangeAnswer =
        withContext(Dispatchers.IO) {
            post(baseUrl, token, PATH_ADD_ROOT, jsonOf("libraryId" to libraryId, "root" to root))
        }

    override suspend fun createLibrary(
        baseUrl: String,
        token: String,
        name: String,
        collectionType: String,
        path: String,
    ): ChangeAnswer = withContext(Dispatchers.IO) {
        // Stock Emby's admin create takes its fields in the query string, with an empty JSON body.
        val q = "?name=" + encode(name) +
            "&collectionType=" + encode(collectionType) +
            "&paths=" + encode(path) +
            "&refreshLibrary=true"
        // The "{}" body makes the request send Content-Type and write output. The remove call
        // sends no body at all.
        answer(request("POST", url(baseUrl, PATH_VIRTUAL_FOLDERS + q), token, body = "{}"))
    }

    override suspend fun removeLibrary(baseUrl: String, token: String, name: String): ChangeAnswer =
        withContext(Dispatchers.IO) {
            // Create asks for a refresh and remove does not.
            val q = "?name=" + encode(name) + "&refreshLibrary=false"
            answer(request("DELETE", url(baseUrl, PATH_VIRTUAL_FOLDERS + q), token, body = null))
        }

    override suspend fun serverSettings(
        baseUrl: String,
        token: String,
        serverName: String?,
        discoveryEnabled: Boolean?,
    ): ChangeAnswer = withContext(Dispatchers.IO) {
        // Only the fields that were given travel; a null field is left out of the body.
        val fields = buildList {
            serverName?.let { add("\"serverName\":" + quote(it)) }
            // Booleans go out as bare JSON true/false. Only the name needs quoting and escaping.
            discoveryEnabled?.let { add("\"discoveryEnabled\":$it") }
        }
        // With both fields null the body is "{}", which still posts.
        post(baseUrl, token, PATH_SERVER_SETTINGS, "{" + fields.joinToString(",") + "}")
    }

    /** The base URL plus a route, or null when the base URL is blank. */
    private fun url(baseUrl: String, path: String): String? {
        val base = baseUrl.trim().trimEnd('/')
        if (base.isEmpty()) return null
        return base + path
    }

    private fun post(baseUrl: String, token: String, path: String, json: String): ChangeAnswer =
        answer(request("POST", url(baseUrl, path), token, json))

    /** Read a change answer from the wire, or name the failure in one sentence. */
    private fun answer(result: WireAnswer): ChangeAnswer {
        val (status, body) = result.status to result.body
        if (status == 0) {
            return ChangeAnswer.unreachable(
                "Calrolia could not reach your server just now, so it cannot show " +
                    "your libraries. Try again in a moment.",
            )
        }
        // The body is read whatever the status. A non-JSON body leaves every field null while the
        // status still travels.
        val obj = parse(body)
        return ChangeAnswer(
            status,
            obj?.let { stringField(it, "outcome") },
            obj?.let { stringField(it, "consequence") },
            (obj?.get("library") as? JsonObject)?.let(::libraryOf),
            obj?.let { stringField(it, "oldLibraryId") },
            obj?.let { stringField(it, "newLibraryId") },
            (obj?.get("itemsCarried") as? JsonPrimitive)?.intOrNull,
            (obj?.get("restartRequired") as? JsonPrimitive)?.booleanOrNull == true,
            result.sentence,
        )
    }

    /**
     * One call over HttpURLConnection. Returns the status (0 when nothing answered),
     * the body and its content type. Apart from cancellation it never throws: it runs
     * on an IO thread and the caller maps the status to an answer.
     */
    private fun request(
        method: String,
        url: String?,
        token: String?,
        body: String? = null,
    ): WireAnswer {
        // A blank base URL never opens a connection. It reads as unreachable, the same as a
        // network failure.
        if (url == null) return WireAnswer.UNREACHABLE
        var conn: HttpURLConnection? = null
        return try {
            // A malformed URL, or a scheme that is not HTTP (so the cast fails), throws here and
            // folds to status 0 like a network error.
            val opened = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_MS
                readTimeout = READ_MS
                // A 3xx is not followed. It comes back as its own status and lands in the Refused
                // branch, not the 2xx one.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", authHeader(token))
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            conn = opened
            if (body != null) opened.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading the status is what sends the request. A timeout or refused connection throws
            // here and becomes UNREACHABLE.
            val status = opened.responseCode
            // errorStream can be null on a non-2xx, so the body may be empty. Every parser then
            // sees "" and yields null.
            val responseBody =
                (if (status in 200..299) opened.inputStream else opened.errorStream)
                    ?.use { it.readBytes().decodeToString() }
                    .orEmpty()
            WireAnswer(status, responseBody, opened.contentType)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Throwable) {
            WireAnswer.UNREACHABLE
        } finally {
            // Wrapped so a failing disconnect cannot throw out of finally and replace the answer
            // already computed.
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * One client-safe sentence for a refused wire call. Prefer the sentence the wire
     * already carries, then a `message` or a `consequence` in the JSON body; failing
     * that, a fixed line for an over-limit body or the generic "did not apply" line.
     */
    private fun wireWhy(r: WireAnswer): String {
        // Precedence: the wire's own sentence, then "message", then "consequence", then the 413
        // line, then the generic line.
        r.sentence?.let { return it }
        val obj = parse(r.body)
        obj?.let { stringField(it, "message") }?.let { return it }
        obj?.let { stringField(it, "consequence") }?.let { return it }
        // An over-limit body is a known status, not a server sentence: say what
        // happened plainly rather than a generic "did not apply".
        if (r.status == 413) {
            return "That was more than your server will read in one go, so nothing was " +
                "changed. Try it in smaller pieces."
        }
        return "Your server did not make that change. Nothing was altered, so it is safe to try again."
    }

    private fun authHeader(token: String): String =
        "MediaBrowser Client=\"$clientName\", Device=\"$deviceName\", " +
            "DeviceId=\"$deviceId\", Version=\"$clientVersion\", Token=\"$token\""

    /**
     * Form encoding, so a space becomes "+": "My Films" gives "My+Films".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** A string as a JSON string literal, quotes and escapes included. */
    private fun quote(value: String): String =
        Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(value))

    /**
     * Values are escaped through quote. Keys are written raw, so they must be plain literals like
     * the ones passed here.
     */
    private fun jsonOf(vararg pairs: Pair<String, String>): String =
        pairs.joinToString(",", "{", "}") { (k, v) -> "\"$k\":" + quote(v) }

    /**
     * Malformed JSON, or a top-level array or scalar, gives null rather than throwing.
     */
    private fun parse(body: String): JsonObject? =
        runCatching { LENIENT.parseToJsonElement(body) as? JsonObject }.getOrNull()

    /** A non-empty string value under [key], or null. */
    private fun stringField(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }

    /** The value under [key], falling back to a case-insensitive match of the key. */
    private fun field(o: JsonObject, key: String): JsonElement? =
        o[key] ?: o.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value

    /**
     * A missing or non-integer count reads as 0, so a file count is never null.
     */
    private fun intField(o: JsonObject, key: String): Int =
        (o[key] as? JsonPrimitive)?.intOrNull ?: 0

    private companion object {
        val LENIENT: Json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        /** Stock Emby's admin library list. */
        const val PATH_VIRTUAL_FOLDERS = "/Library/VirtualFolders"

        /**
         * The user's visible views (`Items` with a `ProviderIds` block per view). Used
         * to recognise a purchased wall that the admin list left untagged.
         */
        const val PATH_USER_VIEWS = "/UserViews"

        const val PATH_SETUP_FOLDERS = "/calrolia/setup/folders"
        const val PATH_RENAME = "/calrolia/library/rename"
        const val PATH_ADD_ROOT = "/calrolia/library/roots/add"
        const val PATH_SERVER_SETTINGS = "/calrolia/server/settings"

        /**
         * A call that passes either limit throws and reads as status 0, not as a refusal.
         */
        const val CONNECT_MS = 4000
        const val READ_MS = 20000
    }

    /** The first non-empty string value among [names], or null. */
    private fun any(o: JsonObject, vararg names: String): String? =
        names.firstNotNullOfOrNull { stringField(o, it) }

    private fun libraryOf(o: JsonObject): AdminLibrary? {
        // Keys are tried in order, so a Calrolia "id" wins over stock "ItemId" or "Id". A row with
        // no id or no name is dropped from the list.
        val id = any(o, "id", "ItemId", "Id") ?: return null
        val name = any(o, "name", "Name") ?: return null
        val kind = any(o, "kind", "CollectionType").orEmpty()
        // "roots" is preferred over "Locations". Entries that are not strings are skipped.
        val locations = (o["roots"] ?: o["Locations"]) as? JsonArray
        val providerIds = field(o, "ProviderIds") as? JsonObject
        // A purchased wall carries a provider id key starting with "Calrolia".
        val purchased = providerIds?.keys?.any { it.startsWith("Calrolia", ignoreCase = true) } == true
        val roots = locations?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        return AdminLibrary(
            id,
            name,
            kind,
            roots,
            purchased,
        )
    }

    /**
     * When no row is marked purchased but some could be untagged walls, re-read the
     * user's views and mark those rows whose id the views name as purchased. If the
     * views cannot be read, the rows stay as they are.
     */
    private fun withBrowseWalls(
        baseUrl: String,
        token: String,
        rows: List<AdminLibrary>,
    ): List<AdminLibrary> {
        // The extra /UserViews read happens only when no row is already tagged and at least one
        // row has no roots. Otherwise the rows return untouched.
        if (rows.any { it.purchased }) return rows
        if (rows.none { mightBeUntaggedWall(it) }) return rows
        val browseIds = browseWallIds(baseUrl, token) ?: return rows
        // Only rootless, untagged rows can be promoted. A row with roots stays unpurchased even if
        // the views list its id.
        return rows.map { row -> if (mightBeUntaggedWall(row) && row.id in browseIds) row.copy(purchased = true) else row }
    }

    /** A row not marked purchased that has no roots: it may be an untagged purchased wall. */
    private fun mightBeUntaggedWall(row: AdminLibrary): Boolean = !row.purchased && row.roots.isEmpty()

    /**
     * The ids of the user's views that are purchased walls, or null when the server
     * could not be read.
     */
    private fun browseWallIds(baseUrl: String, token: String): Set<String>? {
        val wire = request("GET", url(baseUrl, PATH_USER_VIEWS), token)
        // Any failure here, from status or shape, gives null, and the caller keeps the rows as
        // read.
        if (wire.status !in 200..299) return null
        val obj = parse(wire.body) ?: return null
        val items = field(obj, "Items") as? JsonArray ?: return null
        return items.mapNotNull { item ->
            val view = item as? JsonObject ?: return@mapNotNull null
            val id = any(view, "Id", "id") ?: return@mapNotNull null
            val providerIds = (field(view, "ProviderIds") as? JsonObject)
                ?.mapNotNull { (key, value) -> (value as? JsonPrimitive)?.contentOrNull?.let { key to it } }
                ?.toMap()
            // The id is kept only when PurchasedWalls recognises the view's provider ids.
            // Non-string provider values were dropped above.
            id.takeIf { PurchasedWalls.purchasedLibraryOf(providerIds) != null }
        }.toSet()
    }

    private fun parseLibraries(body: String): List<AdminLibrary>? {
        // Any body that is not a JSON array gives null, so the caller answers Refused. Non-object
        // elements are skipped instead.
        val array = runCatching { LENIENT.parseToJsonElement(body) as? JsonArray }.getOrNull() ?: return null
        return array.mapNotNull { it as? JsonObject }.mapNotNull(::libraryOf)
    }

    /** A `/calrolia/setup/folders` response into the folder tally, or null when the
     *  body is not that shape. Each mount carries its folders, a `more` count and an
     *  optional `skipped` note. */
    private fun parseTally(body: String): SetupFolderTally? {
        val obj = parse(body) ?: return null
        // Without a "mounts" array the body is not a tally. An empty array is still a valid, empty
        // tally.
        val mounts = obj["mounts"] as? JsonArray ?: return null
        val parsed = mounts.mapNotNull { m ->
            val mount = m as? JsonObject ?: return@mapNotNull null
            SetupMount(
                mount = stringField(mount, "mount") ?: return@mapNotNull null,
                exists = (mount["exists"] as? JsonPrimitive)?.booleanOrNull ?: true,
                folders = (mount["folders"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { f ->
                    val folder = f as? JsonObject ?: return@mapNotNull null
                    SetupFolder(
                        name = stringField(folder, "name") ?: return@mapNotNull null,
                        path = stringField(folder, "path") ?: return@mapNotNull null,
                        videoFiles = intField(folder, "videoFiles"),
                        audioFiles = intField(folder, "audioFiles"),
                        bookFiles = intField(folder, "bookFiles"),
                        photoFiles = intField(folder, "photoFiles"),
                        artworkFiles = intField(folder, "artworkFiles"),
                        otherFiles = intField(folder, "otherFiles"),
                        hasSeasonFolders = (folder["hasSeasonFolders"] as? JsonPrimitive)?.booleanOrNull == true,
                        sampled = intField(folder, "sampled"),
                        truncated = (folder["truncated"] as? JsonPrimitive)?.booleanOrNull == true,
                        existingLibrary = stringField(folder, "existingLibrary"),
                        skipped = stringField(folder, "skipped"),
                    )
                },
                more = intField(mount, "more"),
                skipped = stringField(mount, "skipped"),
            )
        }
        // A missing or empty status reads as "ok".
        val status = stringField(obj, "status") ?: "ok"
        return SetupFolderTally(status = status, mounts = parsed)
    }
}
