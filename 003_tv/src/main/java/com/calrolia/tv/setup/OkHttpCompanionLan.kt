/*
 * Speaks to the Companion container over plain HTTP for three calls: a status GET, a plan POST and
 * a claim POST. Each call switches to Dispatchers.IO, builds its URL from the trimmed base URL
 * plus a fixed path, and turns the reply into a value: null for status, or a result type for plan
 * and claim. Status goes through the short-timeout client, while plan and claim share claimClient.
 * Cancellation is rethrown, and every other Throwable becomes a failure value. The lenient
 * JsonObject helpers at the bottom feed both the status and the plan parsers.
 */
package com.calrolia.tv.setup

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp implementation of [CompanionLan] against the Companion container.
 *
 * Failures come back as values, not exceptions (cancellation aside). A Companion refusing with its
 * `{"error":{"code","message"}}` box is shown with the Companion's own message. Anything else (a
 * thrown exception, a non-Companion body, a dead link) becomes one plain line instead, so no raw
 * exception text reaches the user.
 */
class OkHttpCompanionLan(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(POLL_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build(),
    /**
     * The write path. Planning and claiming can take far longer than the status poll may wait, so
     * only this client, used by the two POST calls below, gets the longer read timeout.
     */
    private val claimClient: OkHttpClient = client.newBuilder()
        .readTimeout(CLAIM_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build(),
) : CompanionLan {

    /**
     * Returns null in four cases: a non-2xx reply, any thrown error, a missing body, or a body
     * parseStatus rejects. When claimToken is non-null it is sent as a Bearer Authorization
     * header.
     */
    override suspend fun status(baseUrl: String, claimToken: String?): CompanionStatus? =
        withContext(Dispatchers.IO) {
            val body = try {
                val request = Request.Builder()
                    .url(baseUrl.trimEnd('/') + PATH_STATUS)
                    .apply { claimToken?.let { header("Authorization", "Bearer $it") } }
                    .get().build()
                // use closes the response on every path. The non-success return leaves the whole
                // withContext block, so no parsing is tried.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    response.body?.string()
                }
            } catch (t: CancellationException) {
                // This catch must come before the Throwable catch. Otherwise a coroutine
                // cancellation would be swallowed and reported as a null status.
                throw t
            } catch (e: Throwable) {
                null
            }
            // Parsing runs outside the try block. parseStatus does not throw, because it wraps its
            // own parse in runCatching.
            body?.let(::parseStatus)
        }

    override suspend fun plan(
        baseUrl: String,
        jellyfinUrl: String,
        adminUser: String,
        adminPassword: String,
        mediaRoot: String,
        serverMediaRoot: String?,
        serverName: String?,
        allowConfiguredServer: Boolean,
    ): NasPlanResult = withContext(Dispatchers.IO) {
        // The outcome is one of Planned, Refused or Unreachable. Cancellation is the only
        // exception that leaves this call.
        try {
            // Optional fields are left out of the request when null.
            val body = buildJsonObject {
                put("jellyfinUrl", jellyfinUrl)
                put("adminUser", adminUser)
                put("adminPassword", adminPassword)
                put("mediaRoot", mediaRoot)
                serverMediaRoot?.let { put("serverMediaRoot", it) }
                serverName?.let { put("serverName", it) }
                put("allowConfiguredServer", allowConfiguredServer)
            }.toString()
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + PATH_PLAN)
                .post(body.toRequestBody(JSON_MEDIA)).build()
            // A missing body becomes "", which fails to parse. Any body that is not a JSON object,
            // on success or failure, becomes Unreachable(UNREADABLE) and never Refused. For
            // example, an HTML error page returned with a 502 status ends up as UNREADABLE.
            claimClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = runCatching { JSON.parseToJsonElement(text).jsonObject }.getOrNull()
                    ?: return@withContext NasPlanResult.Unreachable(UNREADABLE)
                if (response.isSuccessful) {
                    // This calls the private JsonObject overload, so the body is not parsed a
                    // second time. A 2xx reply with no planFingerprint is treated as unreadable.
                    parsePlan(json)?.let(NasPlanResult::Planned)
                        ?: NasPlanResult.Unreachable(UNREADABLE)
                } else {
                    // A refusal with a partial error box still becomes Refused. For example,
                    // {"error":{"code":"busy"}} gives code "busy" with why set to UNREADABLE, and
                    // a reply with no error object gives code "" and why UNREADABLE.
                    val error = json.obj("error")
                    NasPlanResult.Refused(
                        code = error?.str("code").orEmpty(),
                        why = error?.str("message") ?: UNREADABLE,
                    )
                }
            }
        } catch (t: CancellationException) {
            throw t
        } catch (e: Throwable) {
            // Connection failures and timeouts, including one after the 300-second claim read
            // budget, all land here as the UNREACHABLE sentence.
            NasPlanResult.Unreachable(UNREACHABLE)
        }
    }

    /**
     * Follows the same result mapping as plan. The difference is that success depends on a
     * claimToken in the reply, not on a plan fingerprint.
     */
    override suspend fun claim(
        baseUrl: String,
        claimCode: String?,
        jellyfinUrl: String,
        adminUser: String,
        adminPassword: String,
        adminToken: String?,
        adminUserId: String?,
        reachableLibraries: Set<String>,
        allowConfiguredServer: Boolean,
        bringUp: NasBringUp?,
    ): NasClaimResult = withContext(Dispatchers.IO) {
        try {
            val body = buildJsonObject {
                // A blank claim code is left out.
                claimCode?.takeIf { it.isNotBlank() }?.let { put("claimCode", it) }
                put("jellyfinUrl", jellyfinUrl)
                put("adminUser", adminUser)
                put("adminPassword", adminPassword)
                // Both or neither: the token and the user id are only sent together.
                if (!adminToken.isNullOrBlank() && !adminUserId.isNullOrBlank()) {
                    put("adminToken", adminToken)
                    put("adminUserId", adminUserId)
                }
                // The list is sent even when empty.
                put("reachableLibraries", buildJsonArray { reachableLibraries.forEach { add(JsonPrimitive(it)) } })
                put("allowConfiguredServer", allowConfiguredServer)
                // Bring-up details ride along with the same claim call.
                bringUp?.let { up ->
                    put("bringUp", buildJsonObject {
                        put("planFingerprint", up.planFingerprint)
                        put("mediaRoot", up.mediaRoot)
                        up.serverMediaRoot?.let { put("serverMediaRoot", it) }
                        up.serverName?.let { put("serverName", it) }
                    })
                }
            }.toString()
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + PATH_CLAIM)
                .post(body.toRequestBody(JSON_MEDIA)).build()
            claimClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = runCatching { JSON.parseToJsonElement(text).jsonObject }.getOrNull()
                    ?: return@withContext NasClaimResult.Unreachable(UNREADABLE)
                if (response.isSuccessful) {
                    // A success without a token is treated as an unreadable answer, never an empty success.
                    val token = json.str("claimToken") ?: return@withContext NasClaimResult.Unreachable(UNREADABLE)
                    NasClaimResult.Claimed(
                        claimToken = token,
                        loginUrl = json.obj("tailscale")?.str("loginUrl"),
                        why = json.str("why").orEmpty(),
                    )
                } else {
                    val error = json.obj("error")
                    // The refusal mapping is the same as in plan: a missing code becomes "" and a
                    // missing message falls back to UNREADABLE.
                    NasClaimResult.Refused(
                        code = error?.str("code").orEmpty(),
                        why = error?.str("message") ?: UNREADABLE,
                    )
                }
            }
        } catch (t: CancellationException) {
            throw t
        } catch (e: Throwable) {
            // Any non-cancellation Throwable, including errors while building the JSON body, is
            // reported as the UNREACHABLE sentence.
            NasClaimResult.Unreachable(UNREACHABLE)
        }
    }

    companion object {
        const val PATH_STATUS = "/calrolia/status"
        const val PATH_PLAN = "/calrolia/plan"
        const val PATH_CLAIM = "/calrolia/claim"
        /**
         * A status body whose "product" field does not equal this string is rejected by
         * parseStatus.
         */
        const val PRODUCT = "calrolia-companion"
        /** Read budget for the status poll. */
        const val POLL_READ_TIMEOUT_SECONDS = 5L
        /**
         * Read budget for plan and claim. Bounded, so a wedged container ends as Unreachable
         * instead of a spinner that never resolves.
         */
        const val CLAIM_READ_TIMEOUT_SECONDS = 300L

        /**
         * One shared instance handles every parse in this class.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /** One sentence for "could not make sense of what the Companion answered". */
        const val UNREADABLE =
            "Calrolia could not understand what your NAS answered. Check that the container " +
                "started cleanly, then try again."

        /** One sentence for "could not get an answer at all". */
        const val UNREACHABLE =
            "Calrolia could not reach the container on your NAS. Check that it is running " +
                "and that this device is on the same home network, then try again."
    }

    /**
     * Parses the Companion's status snapshot. Lenient: a body that is not a Companion envelope at
     * all returns null rather than a half-built status.
     */
    fun parseStatus(body: String): CompanionStatus? {
        // runCatching covers both malformed JSON and valid JSON that is not an object, such as an
        // array, because .jsonObject throws on non-objects.
        val root = runCatching { JSON.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        // A missing, blank or different product gives null. This keeps an unrelated server on the
        // same port from producing a status.
        if (root.str("product") != PRODUCT) return null
        val server = root.obj("server")
        val tailscale = root.obj("tailscale")
        val lastTick = root.obj("lastTick")
        // Missing booleans default to false, except startupWizardCompleted, which stays null when
        // unknown. The server, tailscale and lastTick sub-objects may each be absent, and their
        // fields then fall back to false or null. lastTickAgeSeconds is null unless lastTick holds
        // a whole-number ageSeconds.
        return CompanionStatus(
            companionId = root.str("companionId").orEmpty(),
            version = root.str("version").orEmpty(),
            claimed = root.bool("claimed") ?: false,
            claimable = root.bool("claimable") ?: false,
            serverReachable = server?.bool("reachable") ?: false,
            serverName = server?.str("serverName"),
            serverUrl = server?.str("url"),
            startupWizardCompleted = server?.bool("startupWizardCompleted"),
            needsTailscaleLogin = tailscale?.bool("needsLogin") ?: false,
            loginUrl = tailscale?.str("loginUrl"),
            needsFunnelEnable = tailscale?.bool("needsFunnelEnable") ?: false,
            funnelEnableUrl = tailscale?.str("funnelEnableUrl"),
            tailnet = tailscale?.str("tailnet"),
            acceptsClaimCode = root.bool("claimCode") ?: false,
            sessionSource = root.str("sessionSource"),
            serverCredential = root.obj("credential")?.str("state"),
            serverCredentialWhy = root.obj("credential")?.str("why"),
            tickRan = lastTick?.let { snapshot -> snapshot.bool("ran") } ?: false,
            enable = lastTick?.str("enable"),
            lastTickAgeSeconds = lastTick?.let { snapshot -> snapshot.long("ageSeconds") },
            lastTickStale = lastTick?.let { snapshot -> snapshot.bool("stale") } ?: false,
            why = root.str("why").orEmpty(),
        )
    }

    /**
     * Decodes the plan the Companion answers with. Lenient: a body that is not a plan envelope at
     * all returns null -- this parser never throws.
     */
    fun parsePlan(body: String): CompanionPlan? {
        // Either parse failure gives null, for the same reasons as in parseStatus.
        val root = runCatching { JSON.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        return parsePlan(root)
    }

    /**
     * planFingerprint is the only required field. Missing lists become empty, and a missing
     * transcoding object still yields a PlanTranscodingView with empty strings and apply false.
     */
    private fun parsePlan(root: JsonObject): CompanionPlan? {
        val fingerprint = root.str("planFingerprint") ?: return null
        val transcoding = root.obj("transcoding")
        return CompanionPlan(
            planFingerprint = fingerprint,
            serverName = root.str("serverName"),
            bootstrap = root.bool("bootstrap") ?: false,
            writes = root.bool("writes") ?: false,
            blocked = root.str("blocked"),
            create = root.arr("create").map { entry ->
                PlannedLibraryView(
                    folder = entry.str("folder").orEmpty(),
                    name = entry.str("name").orEmpty(),
                    type = entry.str("type").orEmpty(),
                    path = entry.str("path").orEmpty(),
                    why = entry.str("why").orEmpty(),
                )
            },
            keep = root.arr("keep").map { entry ->
                KeptLibraryView(
                    folder = entry.str("folder").orEmpty(),
                    library = entry.str("library").orEmpty(),
                )
            },
            differs = root.arr("differs").map { entry ->
                DifferingLibraryView(
                    folder = entry.str("folder").orEmpty(),
                    library = entry.str("library").orEmpty(),
                    was = entry.str("was").orEmpty(),
                    wanted = entry.str("wanted").orEmpty(),
                    why = entry.str("why").orEmpty(),
                )
            },
            skipped = root.arr("skipped").map { entry ->
                SkippedFolderView(
                    folder = entry.str("folder").orEmpty(),
                    why = entry.str("why").orEmpty(),
                )
            },
            transcoding = PlanTranscodingView(
                hardware = transcoding?.str("hardware").orEmpty(),
                apply = transcoding?.bool("apply") ?: false,
                why = transcoding?.str("why").orEmpty(),
                line = transcoding?.str("line").orEmpty(),
            ),
        )
    }

    /**
     * A missing key or a non-array value gives an empty list. Array entries that are not objects
     * are dropped silently, so [1, {"folder":"a"}] yields one entry.
     */
    private fun JsonObject.arr(key: String): List<JsonObject> =
        (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

    /**
     * JSON null and blank strings both give null. A number gives its text, so 42 becomes "42".
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * Only content that reads as true or false yields a value. Anything else, such as 1 or "yes",
     * gives null, and callers then default to false.
     */
    private fun JsonObject.bool(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.booleanOrNull

    /**
     * A non-integer number such as 3.5, or any non-numeric content, gives null.
     */
    private fun JsonObject.long(key: String): Long? =
        (this[key] as? JsonPrimitive)?.longOrNull

    /**
     * A missing key or any value that is not an object, including JSON null, gives null.
     */
    private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
}
