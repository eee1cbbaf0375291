package com.calrolia.tv.setup

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * [NewServerDoors] over plain [java.net.HttpURLConnection] calls:
 *
 *  - `GET  /System/Info/Public`        - reachability + product id + StartupWizardCompleted
 *  - `GET  /Startup/Configuration`     - whether the setup window is still open
 *  - `POST /Startup/Configuration`     - save the server name
 *  - `GET  /Startup/User` / `POST /Startup/User` - first admin (read + create)
 *  - `POST /Startup/Complete`          - close the wizard
 *  - `POST /Users/AuthenticateByName`  - sign that first admin in
 *  - `GET  /calrolia/setup/folders`     - tally what the server's folders hold
 *  - `POST /Library/VirtualFolders`    - create a library
 *
 * Every call runs on [Dispatchers.IO]. A non-2xx status is read into a Refused answer rather than
 * thrown. Any failure to get a response collapses to the matching Unreachable answer; cancellation
 * propagates, so a cancelled coroutine is never swallowed into an answer.
 */
class HttpNewServerDoors(
    private val clientName: String = "Calrolia",
    private val clientVersion: String = "dev",
    private val deviceName: String = "Calrolia setup",
    private val deviceId: String = "calrolia-setup",
) : NewServerDoors {

    override suspend fun probe(baseUrl: String): ServerProbe? = withContext(Dispatchers.IO) {
        // A short read limit lets an address that accepts connections but never answers be dropped
        // within about eight seconds in total.
        val (status, body) = request("GET", url(baseUrl, PATH_PUBLIC_INFO), readTimeoutMs = PROBE_READ_MS)
        // Any status other than exactly 200 gives null, including 0 when nothing answered and
        // other 2xx codes. A body that is not a JSON object also gives null.
        if (status != 200) return@withContext null
        val json = parse(body) ?: return@withContext null
        ServerProbe(
            productName = json.str("ProductName"),
            serverName = json.str("ServerName"),
            version = json.str("Version"),
            startupWizardCompleted = json.bool("StartupWizardCompleted"),
            serverId = json.str("Id"),
        )
    }

    override suspend fun setServerName(baseUrl: String, serverName: String): DoorAnswer = withContext(Dispatchers.IO) {
        // ServerName only.
        val body = buildJsonObject { put("ServerName", serverName) }.toString()
        answer(request("POST", url(baseUrl, PATH_STARTUP_CONFIGURATION), body = body))
    }

    override suspend fun openFirstUser(baseUrl: String): DoorAnswer = withContext(Dispatchers.IO) {
        answer(request("GET", url(baseUrl, PATH_STARTUP_USER)))
    }

    override suspend fun createFirstUser(baseUrl: String, name: String, password: String): DoorAnswer =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("Name", name)
                put("Password", password)
            }.toString()
            answer(request("POST", url(baseUrl, PATH_STARTUP_USER), body = body))
        }

    override suspend fun completeStartup(baseUrl: String): DoorAnswer = withContext(Dispatchers.IO) {
        // A non-null body is what makes request send Content-Type and write a request body. "{}"
        // sends an empty JSON object.
        answer(request("POST", url(baseUrl, PATH_STARTUP_COMPLETE), body = "{}"))
    }

    override suspend fun authenticate(baseUrl: String, name: String, password: String): AuthAnswer =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("Username", name)
                put("Pw", password)
            }.toString()
            val (status, wire) = request(
                method = "POST",
                url = url(baseUrl, PATH_AUTHENTICATE),
                body = body,
                authorization = authorizationHeader(),
            )
            when {
                status == 0 -> AuthAnswer.Unreachable(
                    "Nothing answered on that address. Check that the container is running and that this device " +
                        "is on the same home network, then try again.",
                )
                status !in 200..299 -> AuthAnswer.Refused(status, wire.wireWhy())
                else -> {
                    val json = parse(wire)
                    val token = json?.str("AccessToken")
                    val user = json?.obj("User")
                    // A 2xx without an AccessToken is still a failure. It keeps the 2xx status and
                    // uses the UNREADABLE message.
                    if (token == null) {
                        AuthAnswer.Refused(status, UNREADABLE)
                    } else {
                        // A missing User or Policy leaves the id null and isAdministrator false.
                        AuthAnswer.Ok(
                            token = token,
                            userId = user?.str("Id"),
                            isAdministrator = user?.obj("Policy")?.bool("IsAdministrator") ?: false,
                        )
                    }
                }
            }
        }

    override suspend fun tally(baseUrl: String, token: String): TallyAnswer = withContext(Dispatchers.IO) {
        val (status, wire) = request(
            method = "GET",
            url = url(baseUrl, PATH_SETUP_FOLDERS),
            token = token,
            readTimeoutMs = TALLY_READ_MS,
        )
        when {
            status == 0 -> TallyAnswer.Unreachable(TALLY_UNREACHABLE)
            // An error body with no readable reason falls back to the tally message, so the
            // Refused text is never empty.
            status !in 200..299 -> TallyAnswer.Refused(status, wire.wireWhy().ifEmpty { TALLY_UNREACHABLE })
            else -> parseTally(wire)?.let { TallyAnswer.Ok(it) } ?: TallyAnswer.Refused(status, UNREADABLE)
        }
    }

    override suspend fun createLibrary(
        baseUrl: String,
        token: String,
        name: String,
        collectionType: String,
        path: String,
        refreshLibrary: Boolean,
    ): DoorAnswer = withContext(Dispatchers.IO) {
        // Only one path is sent. refreshLibrary goes in as the literal "true" or "false", which
        // needs no encoding.
        val query = "?name=" + encode(name) +
            "&collectionType=" + encode(collectionType) +
            "&paths=" + encode(path) +
            "&refreshLibrary=" + refreshLibrary
        answer(
            request(
                method = "POST",
                url = url(baseUrl, PATH_VIRTUAL_FOLDERS + query),
                token = token,
                body = "{}",
                readTimeoutMs = CREATE_READ_MS,
            ),
        )
    }

    override suspend fun probeSetupWindow(baseUrl: String): WindowState = withContext(Dispatchers.IO) {
        val (status, _) = request("GET", url(baseUrl, PATH_STARTUP_CONFIGURATION))
        // Status 0, meaning nothing answered, falls to UNKNOWN along with every other unexpected
        // status.
        when (status) {
            200 -> WindowState.OPEN
            401, 403 -> WindowState.CLOSED
            else -> WindowState.UNKNOWN
        }
    }

    // The MediaBrowser authorization identifying this client; a token-bearing request appends its Token.
    private fun authorizationHeader(): String =
        "MediaBrowser Client=\"$clientName\", Version=\"$clientVersion\", DeviceId=\"$deviceId\", Device=\"$deviceName\""

    private fun answer(response: Pair<Int, String>): DoorAnswer {
        val (status, wire) = response
        // Status 0 is checked first, so a never-answered host is never reported as Refused.
        return when {
            status == 0 -> DoorAnswer.Unreachable(
                "Nothing answered on that address. Check that the container is running and that this device " +
                    "is on the same home network, then try again.",
            )
            status in 200..299 -> DoorAnswer.Ok
            else -> DoorAnswer.Refused(status, wire.wireWhy())
        }
    }

    // Problem-details answers carry `detail`/`title`; other shapes carry `error.message` or `message`.
    // Read whichever the server answered; a non-JSON body or none of these reads as "".
    private fun String.wireWhy(): String {
        val json = parse(this) ?: return ""
        // This is the first non-blank value in this order: detail, title, error.message, message.
        return json.str("detail")
            ?: json.str("title")
            ?: json.obj("error")?.str("message")
            ?: json.str("message")
            ?: ""
    }

    // Percent-encodes the UTF-8 bytes of [value], keeping ASCII letters, digits and [UNRESERVED].
    private fun encode(value: String): String = buildString {
        for (b in value.encodeToByteArray()) {
            val c = b.toInt().toChar()
            if (c.isLetterOrDigit() && c < '\u0080' || c in UNRESERVED) {
                append(c)
            } else {
                // Masking with 0xf undoes the sign extension of negative bytes. For example, "é"
                // is C3 A9 and encodes as "%C3%A9", and a space encodes as "%20".
                append('%').append(HEX[(b.toInt() shr 4) and 0xf]).append(HEX[b.toInt() and 0xf])
            }
        }
    }

    private fun url(baseUrl: String, path: String): String = baseUrl.trim().trimEnd('/') + path

    // One request. 0 = the host never answered; positive = an HTTP status and its body. Blocking
    // HttpURLConnection is fine here: the callers run these on the IO dispatcher.
    private fun request(
        method: String,
        url: String,
        token: String? = null,
        body: String? = null,
        authorization: String? = null,
        readTimeoutMs: Int = DEFAULT_READ_MS,
    ): Pair<Int, String> = try {
        // Any failure from here on, other than cancellation, yields status 0 with the exception
        // message as the body. answer() ignores that body for status 0.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_MS
        connection.readTimeout = readTimeoutMs
        connection.requestMethod = method
        // A 3xx is returned as its own status instead of being followed, so answer() reads it as
        // Refused.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        // An explicit authorization wins over a token. authenticate passes the bare client header,
        // so its sign-in carries no Token part.
        val auth = authorization
            ?: token?.let { "${authorizationHeader()}, Token=\"$it\"" }
        if (auth != null) connection.setRequestProperty("Authorization", auth)
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        // Reading responseCode sends the request. If no response arrives, it throws and the catch
        // below turns that into status 0.
        val status = connection.responseCode
        // 2xx reads the body; error statuses read the error stream. A failure mid-read keeps the
        // status and reads as an empty body.
        val wire = runCatching {
            // errorStream can be null when there is no body. The caller then reads it as ""
            // through orEmpty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            stream?.bufferedReader()?.use { it.readText() }
        }.getOrNull().orEmpty()
        connection.disconnect()
        status to wire
    } catch (e: CancellationException) {
        // Not an unreachable: cancellation must propagate so structured concurrency keeps working.
        throw e
    } catch (e: Throwable) {
        // DNS, timeout, refused connection, TLS and the like: the host never answered.
        0 to (e.message ?: "")
    }

    companion object {
        /** The public-info path: reachability and server identity. */
        const val PATH_PUBLIC_INFO = "/System/Info/Public"

        /** Save the server name (POST); read whether the setup window is open (GET). */
        const val PATH_STARTUP_CONFIGURATION = "/Startup/Configuration"

        /** First admin: read (GET) then create (POST). */
        const val PATH_STARTUP_USER = "/Startup/User"

        /** Close the first-launch wizard. */
        const val PATH_STARTUP_COMPLETE = "/Startup/Complete"

        /** Mint the first admin's token after the account exists. */
        const val PATH_AUTHENTICATE = "/Users/AuthenticateByName"

        /** Calrolia's folder tally route. */
        const val PATH_SETUP_FOLDERS = "/calrolia/setup/folders"

        /** Create a library (token-bearing). */
        const val PATH_VIRTUAL_FOLDERS = "/Library/VirtualFolders"

        /**
         * Every call shares this connect limit. Only the read timeout varies per call.
         */
        private const val CONNECT_MS = 4_000

        // The default read timeout; a single call can pass its own readTimeoutMs to [request].
        private const val DEFAULT_READ_MS = 20_000

        // The public-info reachability read: a fast probe rather than the default twenty seconds.
        private const val PROBE_READ_MS = 4_000

        // The scan-and-tally needs a wide read so the wizard waits for the answer instead of timing out.
        private const val TALLY_READ_MS = 90_000

        // A library create can take a while on the server.
        private const val CREATE_READ_MS = 60_000

        private const val UNREADABLE =
            "Calrolia could not understand what your server answered. Check that it started cleanly, " +
                "then try again."

        private const val TALLY_UNREACHABLE =
            "Calrolia could not ask your server what is in your folders. Your server is set up and you " +
                "are signed in - you can add libraries from Settings."

        private val JSON = Json { ignoreUnknownKeys = true }

        private const val UNRESERVED = "-_.~"

        private val HEX = "0123456789ABCDEF".toCharArray()

        /**
         * Malformed JSON and valid JSON that is not an object, such as an array, both read as
         * null.
         */
        private fun parse(text: String): JsonObject? =
            runCatching { JSON.parseToJsonElement(text) as? JsonObject }.getOrNull()

        /**
         * Reads the answer of `GET /calrolia/setup/folders` into a [SetupFolderTally]; null when the
         * body is not a JSON object or carries no `mounts` array.
         */
        fun parseTally(text: String): SetupFolderTally? {
            val root = parse(text) ?: return null
            // The mounts array is the only required part. A missing status reads as "ok", and
            // array entries that are not objects are dropped.
            val mounts = root["mounts"] as? JsonArray ?: return null
            return SetupFolderTally(
                status = root.str("status") ?: "ok",
                mounts = mounts.mapNotNull { it as? JsonObject }.map { mount ->
                    SetupMount(
                        mount = mount.str("mount").orEmpty(),
                        exists = mount.bool("exists") ?: true,
                        folders = (mount["folders"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { folder ->
                            SetupFolder(
                                name = folder.str("name").orEmpty(),
                                path = folder.str("path").orEmpty(),
                                videoFiles = folder.int("videoFiles"),
                                audioFiles = folder.int("audioFiles"),
                                bookFiles = folder.int("bookFiles"),
                                photoFiles = folder.int("photoFiles"),
                                artworkFiles = folder.int("artworkFiles"),
                                otherFiles = folder.int("otherFiles"),
                                hasSeasonFolders = folder.bool("hasSeasonFolders") ?: false,
                                sampled = folder.int("sampled"),
                                truncated = folder.bool("truncated") ?: false,
                                existingLibrary = folder.str("existingLibrary"),
                                skipped = folder.str("skipped"),
                            )
                        },
                        more = mount.int("more"),
                        skipped = mount.str("skipped"),
                    )
                },
            )
        }

        // A non-blank string value; lookups fall back to a case-insensitive key match via [entry].
        private fun JsonObject.str(name: String) =
            (entry(name) as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank)

        /**
         * This returns null when missing or not a boolean, which leaves the default to each
         * caller. For example, exists defaults to true and truncated to false.
         */
        private fun JsonObject.bool(name: String) = (entry(name) as? JsonPrimitive)?.booleanOrNull

        /**
         * Missing, null or non-integer values read as 0, so an absent count cannot be told from a
         * zero count.
         */
        private fun JsonObject.int(name: String) = (entry(name) as? JsonPrimitive)?.intOrNull ?: 0

        private fun JsonObject.obj(name: String) = entry(name) as? JsonObject

        // The exact key first, then the first key equal to it ignoring case.
        private fun JsonObject.entry(key: String): JsonElement? =
            this[key] ?: entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
    }
}
