package com.calrolia.tv.members

import com.calrolia.tv.data.mediaBrowserTokenAuthorization
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * HTTP client for the household members routes. Off the main thread; never raises.
 */
class MemberDoorClient(
    private val openConnection: (URL) -> URLConnection = { it.openConnection() },
) {
    /**
     * Read the household, returning what was read or WHY it would not come back: a
     * missing bearer is SIGNED_OUT, a server that would not hand over the household
     * is UNREACHABLE. Never raises.
     */
    suspend fun list(serverUrl: String?, token: String?): MemberRead = withContext(Dispatchers.IO) {
        // The server address is checked before the bearer, so a missing address reports
        // UNREACHABLE even when also signed out.
        val url = route(serverUrl, LIST_ROUTE)
            ?: return@withContext MemberRead(household = null, refusal = MemberPinOutcome.UNREACHABLE)
        val secret = token?.trim().orEmpty()
            .ifEmpty { return@withContext MemberRead(household = null, refusal = MemberPinOutcome.SIGNED_OUT) }
        val answer = exchange(url, secret, method = "GET", json = null)
            ?: return@withContext MemberRead(household = null, refusal = MemberPinOutcome.UNREACHABLE)
        val listing = parseHousehold(answer.body)
        // A 2xx whose body has no members array is UNREACHABLE, not an empty household. A non-2xx
        // is mapped from its status plus the body's status word, even if the body happens to
        // parse.
        if (listing != null && answer.status in 200..299) {
            MemberRead(household = listing, refusal = null)
        } else if (answer.status in 200..299) {
            MemberRead(household = null, refusal = MemberPinOutcome.UNREACHABLE)
        } else {
            MemberRead(household = null, refusal = MemberPinOutcome.fromWire(answer.status, word(answer.body)))
        }
    }

    /**
     * Set (or clear) a member's quick-change PIN. Never raises: returns the Outcome
     * the caller branches on; UNREACHABLE on a transport fault, SIGNED_OUT without a
     * bearer, NO_SUCH_MEMBER for an id that is not shaped like one.
     *
     * @param pin the new PIN, or null to clear it.
     * @param currentSecret the member's current second factor, if one is on file.
     */
    suspend fun setPin(
        serverUrl: String?,
        token: String?,
        memberId: String,
        pin: String?,
        currentSecret: String? = null,
    ): MemberPinOutcome = withContext(Dispatchers.IO) {
        // The id is validated before anything else, so a blank or punctuated id never reaches the
        // network.
        val id = memberId.trim()
            .takeIf { it.isNotEmpty() && it.all(Char::isLetterOrDigit) }
            ?: return@withContext MemberPinOutcome.NO_SUCH_MEMBER
        val url = route(serverUrl, memberRoute(id, "/pin"))
            ?: return@withContext MemberPinOutcome.UNREACHABLE
        val secret = token?.trim().orEmpty()
            .ifEmpty { return@withContext MemberPinOutcome.SIGNED_OUT }
        val body = buildJsonObject {
            // Clearing sends an explicit JSON null under "pin" rather than leaving the key out.
            if (pin == null) put("pin", JsonNull) else put("pin", pin)
            // Null leaves both step-up fields out of the request.
            if (currentSecret != null) {
                put("currentSecret", currentSecret)
                // The same value, sent under its second field name.
                put("currentPassword", currentSecret)
            }
        }.toString()
        val answer = exchange(url, secret, method = "POST", json = body)
            ?: return@withContext MemberPinOutcome.UNREACHABLE
        MemberPinOutcome.fromWire(answer.status, word(answer.body))
    }

    /**
     * Add a household profile. Never raises: UNREACHABLE on a transport fault,
     * SIGNED_OUT without a bearer; the new row comes back only when the outcome
     * is DONE.
     */
    suspend fun createProfile(
        serverUrl: String?,
        token: String?,
        name: String,
    ): ProfileAddResult = withContext(Dispatchers.IO) {
        val url = route(serverUrl, LIST_ROUTE)
            ?: return@withContext ProfileAddResult(ProfileAddOutcome.UNREACHABLE, null)
        val secret = token?.trim().orEmpty()
            .ifEmpty { return@withContext ProfileAddResult(ProfileAddOutcome.SIGNED_OUT, null) }
        val body = buildJsonObject { put("name", name) }.toString()
        val answer = exchange(url, secret, method = "POST", json = body)
            ?: return@withContext ProfileAddResult(ProfileAddOutcome.UNREACHABLE, null)
        val outcome = ProfileAddOutcome.fromWire(answer.status, word(answer.body))
        // The row is parsed only on DONE. A DONE whose body has no id or name still returns DONE
        // with a null row.
        if (outcome != ProfileAddOutcome.DONE) return@withContext ProfileAddResult(outcome, null)
        ProfileAddResult(outcome, parseRow(answer.body))
    }

    /**
     * Clear a member's password. Never raises: UNREACHABLE on a transport fault,
     * SIGNED_OUT without a bearer, NO_SUCH_MEMBER for an id that is not shaped like one.
     */
    suspend fun clearPassword(
        serverUrl: String?,
        token: String?,
        memberId: String,
    ): ProfilePasswordClearOutcome = withContext(Dispatchers.IO) {
        val id = memberId.trim()
            .takeIf { it.isNotEmpty() && it.all(Char::isLetterOrDigit) }
            ?: return@withContext ProfilePasswordClearOutcome.NO_SUCH_MEMBER
        val url = route(serverUrl, memberRoute(id, "/password"))
            ?: return@withContext ProfilePasswordClearOutcome.UNREACHABLE
        val secret = token?.trim().orEmpty()
            .ifEmpty { return@withContext ProfilePasswordClearOutcome.SIGNED_OUT }
        val answer = exchange(url, secret, method = "DELETE", json = null)
            ?: return@withContext ProfilePasswordClearOutcome.UNREACHABLE
        ProfilePasswordClearOutcome.fromWire(answer.status, word(answer.body))
    }

    /**
     * Hand over a second factor and switch ([secret] is the PIN or password).
     * Never raises: returns what is known of the outcome.
     */
    suspend fun switchTo(
        serverUrl: String?,
        token: String?,
        memberId: String,
        secret: String,
    ): MemberSwitchAnswer = withContext(Dispatchers.IO) {
        val id = memberId.trim()
            .takeIf { it.isNotEmpty() && it.all(Char::isLetterOrDigit) }
            ?: return@withContext MemberSwitchAnswer(MemberSwitchOutcome.WRONG_SECRET, session = null)
        val url = route(serverUrl, memberRoute(id, "/switch"))
            ?: return@withContext MemberSwitchAnswer(MemberSwitchOutcome.UNREACHABLE, session = null)
        val bearer = token?.trim().orEmpty()
            .ifEmpty { return@withContext MemberSwitchAnswer(MemberSwitchOutcome.WRONG_SECRET, session = null) }
        val body = buildJsonObject { put("secret", secret) }.toString()
        val answer = exchange(url, bearer, method = "POST", json = body)
            ?: return@withContext MemberSwitchAnswer(MemberSwitchOutcome.UNREACHABLE, session = null)
        // A refused switch is mapped from the status alone; the body is not read for a reason.
        if (answer.status !in 200..299) {
            return@withContext MemberSwitchAnswer(switchOutcomeFor(answer.status), session = null)
        }
        // A 2xx without a token and a user id is treated like a transport fault, so a half-formed
        // session is never returned as DONE.
        val session = parseSession(answer.body)
            ?: return@withContext MemberSwitchAnswer(MemberSwitchOutcome.UNREACHABLE, session = null)
        MemberSwitchAnswer(MemberSwitchOutcome.DONE, session = session)
    }

    private fun route(serverUrl: String?, path: String): URL? {
        val base = serverUrl?.trim()?.takeIf { it.isNotEmpty() }?.trimEnd('/') ?: return null
        return runCatching { URL("$base$path") }.getOrNull()
    }

    private fun memberRoute(id: String, leaf: String): String =
        // Space-safe: + is literal in a path, so a space must be %20, not +.
        LIST_ROUTE + "/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20") + leaf

    private class Answer(val status: Int, val body: String?)

    /** One authenticated exchange with the proxy. Null means the transport failed. */
    private fun exchange(url: URL, token: String, method: String, json: String?): Answer? =
        try {
            val connection = openConnection(url) as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = method
            /**
             * A 3xx comes back as its own status, which falls outside 200..299, rather than being
             * followed.
             */
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", mediaBrowserTokenAuthorization(token))
            connection.setRequestProperty("Accept", "application/json")
            try {
                if (json != null) {
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.doOutput = true
                    // encodeToByteArray writes UTF-8.
                    connection.outputStream.use { it.write(json.encodeToByteArray()) }
                }
                val status = connection.responseCode
                // A failed body read keeps the status and leaves the body null. errorStream can
                // itself be null, which also gives a null body.
                Answer(status, runCatching {
                    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                    stream?.bufferedReader()?.use { it.readText() }
                }.getOrNull())
            } finally {
                // Runs even when writing the request body throws.
                connection.disconnect()
            }
        } catch (ignored: IOException) {
            null
        } catch (ignored: RuntimeException) {
            null
        }

    internal companion object {
        private val JSON = Json { ignoreUnknownKeys = true }

        /**
         * Null when the body is not an object, when there is no status, or when it is "ok".
         * Otherwise it is the trimmed status text.
         */
        fun word(body: String?): String? =
            (objectOf(body) ?: return null).text("status")?.takeIf { it != "ok" }

        /** The household rows plus its flags; null without a members array. */
        fun parseHousehold(body: String?): HouseholdMembers? {
            val root = objectOf(body) ?: return null
            // Keys are matched case-insensitively.
            val array = root.entries.firstOrNull { it.key.equals("members", ignoreCase = true) }?.value as? JsonArray
                ?: return null
            // Entries that are not objects, or that lack an id or name, are dropped rather than
            // failing the whole list.
            val rows = array.mapNotNull { (it as? JsonObject)?.let(::rowOf) }
            return HouseholdMembers(
                members = rows,
                homeNetwork = root.flag("homeNetwork"),
                // Absence means no.
                canAddProfile = root.flag("canAddProfile"),
            )
        }

        /** One profile row; null without an id and a name, the minimum a tile can be. */
        fun parseRow(body: String?): HouseholdMemberRow? {
            val obj = objectOf(body) ?: return null
            return rowOf(obj)
        }

        private fun rowOf(row: JsonObject): HouseholdMemberRow? {
            val id = row.text("id") ?: return null
            val name = row.text("name") ?: return null
            return HouseholdMemberRow(
                id = id,
                name = name,
                isAdministrator = row.flag("isAdministrator"),
                hasPassword = row.flag("hasPassword"),
                hasPin = row.flag("hasPin"),
                secret = MemberSecret.fromWire(row.text("secret")),
                avatarUrl = row.text("avatarUrl"),
                lastLoginUtc = row.text("lastLoginUtc"),
            )
        }

        /** The just-switched session, or null without a usable token+user (treated as failure). */
        fun parseSession(body: String?): MemberSwitchSession? {
            val obj = objectOf(body) ?: return null
            val token = obj.text("AccessToken") ?: return null
            val user = obj.entries.firstOrNull { it.key.equals("User", ignoreCase = true) }?.value as? JsonObject
                ?: return null
            val userId = user.text("Id") ?: return null
            return MemberSwitchSession(
                accessToken = token,
                userId = hyphenated(userId),
                serverId = obj.text("ServerId"),
            )
        }

        /**
         * Hyphenate a 32-hex id into the 8-4-4-4-12 form, lowercased; anything else
         * passes through unchanged.
         */
        fun hyphenated(id: String): String {
            // An id that is already hyphenated has 36 characters and passes through unchanged.
            if (id.length != 32 || !id.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) return id
            return buildString {
                append(id, 0, 8).append('-')
                append(id, 8, 12).append('-')
                append(id, 12, 16).append('-')
                append(id, 16, 20).append('-')
                append(id, 20, 32)
            }.lowercase()
        }

        /**
         * 429 must be tested before the 4xx range, or a rate limit would read as WRONG_SECRET;
         * 3xx, 5xx and any other status read as UNREACHABLE.
         */
        fun switchOutcomeFor(status: Int): MemberSwitchOutcome = when {
            status == 429 -> MemberSwitchOutcome.RATE_LIMITED
            status in 400..499 -> MemberSwitchOutcome.WRONG_SECRET
            else -> MemberSwitchOutcome.UNREACHABLE
        }

        private fun objectOf(body: String?): JsonObject? {
            // A blank body, invalid JSON, or JSON that is not an object all give null.
            val text = body?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return runCatching { JSON.parseToJsonElement(text).jsonObject }.getOrNull()
        }

        /** The primitive under [name], matched case-insensitively. */
        private fun JsonObject.at(name: String): JsonPrimitive? =
            entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value as? JsonPrimitive

        /**
         * JSON null and blank text both give null. A number or boolean comes back as its literal
         * text.
         */
        private fun JsonObject.text(name: String): String? =
            at(name)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * A missing key, a null, or a value that is not a boolean reads as false.
         */
        private fun JsonObject.flag(name: String): Boolean = at(name)?.booleanOrNull ?: false

        private const val LIST_ROUTE = "/calrolia/members"
        private const val CONNECT_TIMEOUT_MS = 4000
        private const val READ_TIMEOUT_MS = 6000
    }
}
