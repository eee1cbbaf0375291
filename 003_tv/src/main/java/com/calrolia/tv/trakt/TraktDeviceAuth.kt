package com.calrolia.tv.trakt

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Trakt's device-code handshake. Constructed without a session or a stored
 * credential; nothing here needs one.
 *
 * Outcomes are values, not exceptions (cancellation is still propagated):
 *  - transport failures come back as [TraktDevicePoll.Offline] /
 *    [TraktRefreshResult.Offline]
 *  - terminal Trakt errors (denied, expired, rejected refresh) are distinct
 *    results
 *
 * Expiries on every returned code and credential are epoch-millisecond
 * absolutes.
 */
class TraktDeviceAuth(
    private val app: TraktApp,
    private val transport: TraktTransport,
    private val hosts: TraktHosts = TraktHosts(),
    private val nowMs: () -> Long,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val sleepMs: suspend (Long) -> Unit = { delay(it) },
) {
    // Returns null on transport failure, any non-200 reply, an unparseable body, or a missing or
    // blank device_code or user_code.
    suspend fun requestCode(): TraktDeviceCode? {
        val response = runCatching {
            transport.send(
                TraktRequest(
                    method = "POST",
                    url = hosts.authUrl("/oauth/device/code"),
                    headers = TraktHeaders.of(app),
                    body = json.encodeToString(
                        JsonObject.serializer(),
                        buildJsonObject { put("client_id", app.clientId) },
                    ),
                ),
            )
        }.getOrElse {
            // runCatching also catches coroutine cancellation, so it is rethrown here; otherwise a
            // cancelled caller would just get null back.
            if (it is CancellationException) throw it
            return null
        }

        if (response.code != 200) return null

        val fields = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrNull() ?: return null
        val deviceCode = fields.string("device_code") ?: return null
        val userCode = fields.string("user_code") ?: return null

        return TraktDeviceCode(
            deviceCode = deviceCode,
            userCode = userCode,
            verificationUrl = fields.string("verification_url") ?: DEFAULT_VERIFICATION_URL,
            intervalMs = (fields.long("interval") ?: DEFAULT_INTERVAL_SECONDS) * 1000,
            expiresAtMs = nowMs() + (fields.long("expires_in") ?: DEFAULT_EXPIRY_SECONDS) * 1000,
        )
    }

    /** One poll. Failures other than cancellation come back as [TraktDevicePoll.Offline]. */
    suspend fun poll(code: TraktDeviceCode): TraktDevicePoll {
        val response = runCatching {
            transport.send(
                TraktRequest(
                    method = "POST",
                    url = hosts.authUrl("/oauth/device/token"),
                    headers = TraktHeaders.of(app),
                    body = json.encodeToString(
                        JsonObject.serializer(),
                        buildJsonObject {
                            put("code", code.deviceCode)
                            put("client_id", app.clientId)
                            put("client_secret", app.clientSecret)
                        },
                    ),
                ),
            )
        }.getOrElse {
            // Same as in requestCode: cancellation must escape runCatching rather than turn into
            // Offline.
            if (it is CancellationException) throw it
            return TraktDevicePoll.Offline
        }

        return when (response.code) {
            // A 200 whose body lacks a usable credential becomes Offline, so awaitApproval keeps
            // polling instead of stopping.
            200 -> credentialOf(response.body)
                ?.let { TraktDevicePoll.Approved(it) }
                ?: TraktDevicePoll.Offline
            400 -> TraktDevicePoll.Pending
            404 -> TraktDevicePoll.Invalid
            409 -> TraktDevicePoll.AlreadyUsed
            410 -> TraktDevicePoll.Expired
            418 -> TraktDevicePoll.Denied
            429 -> TraktDevicePoll.SlowDown
            else -> TraktDevicePoll.Offline
        }
    }

    /**
     * Polls until the code resolves. Every poll is preceded by a sleep of
     * the current interval, starting at [TraktDeviceCode.intervalMs]; a
     * SLOW_DOWN lengthens it by [SLOW_DOWN_STEP_MS].
     *
     * [TraktDevicePoll.Offline] and [TraktDevicePoll.Pending] keep polling;
     * the code's own expiry is the only stop besides a terminal reply.
     */
    suspend fun awaitApproval(
        code: TraktDeviceCode,
        onPoll: (TraktDevicePoll) -> Unit = {},
    ): TraktDevicePoll {
        var interval = code.intervalMs
        while (true) {
            // The expiry is checked before the sleep, so the last poll can land up to one interval
            // after expiresAtMs; a 410 reply still ends the loop.
            if (nowMs() >= code.expiresAtMs) return TraktDevicePoll.Expired
            sleepMs(interval)
            val result = poll(code)
            onPoll(result)
            when (result) {
                is TraktDevicePoll.Approved -> return result
                TraktDevicePoll.Denied,
                TraktDevicePoll.Expired,
                TraktDevicePoll.Invalid,
                TraktDevicePoll.AlreadyUsed,
                -> return result
                // The interval only grows. For example, 5_000 followed by two SLOW_DOWN replies
                // gives 15_000 for every later poll.
                TraktDevicePoll.SlowDown -> interval += SLOW_DOWN_STEP_MS
                TraktDevicePoll.Pending,
                TraktDevicePoll.Offline,
                -> Unit
            }
        }
    }

    suspend fun refresh(refreshToken: String): TraktRefreshResult {
        val response = runCatching {
            transport.send(
                TraktRequest(
                    method = "POST",
                    url = hosts.authUrl("/oauth/token"),
                    headers = TraktHeaders.of(app),
                    body = json.encodeToString(
                        JsonObject.serializer(),
                        buildJsonObject {
                            put("refresh_token", refreshToken)
                            put("client_id", app.clientId)
                            put("client_secret", app.clientSecret)
                            put("redirect_uri", OOB_REDIRECT)
                            put("grant_type", "refresh_token")
                        },
                    ),
                ),
            )
        }.getOrElse {
            // Cancellation is rethrown so it is not reported as Offline.
            if (it is CancellationException) throw it
            return TraktRefreshResult.Offline
        }

        // Order matters: 408 and 429 fall inside 400..499, so they must be matched before the
        // rejection branch.
        return when {
            response.code == 200 -> credentialOf(response.body)
                ?.let { TraktRefreshResult.Rotated(it) }
                ?: TraktRefreshResult.Offline
            // Transient refusals are reported as offline, not as a rejection
            response.code in TRANSIENT_REFUSALS -> TraktRefreshResult.Offline
            // Any other client error is Trakt rejecting the token itself
            response.code in 400..499 -> TraktRefreshResult.Rejected
            else -> TraktRefreshResult.Offline
        }
    }

    /**
     * Best-effort: the response and any failure other than cancellation are
     * ignored, so no outcome is returned.
     */
    suspend fun revoke(accessToken: String) {
        runCatching {
            transport.send(
                TraktRequest(
                    method = "POST",
                    url = hosts.authUrl("/oauth/revoke"),
                    headers = TraktHeaders.of(app),
                    body = json.encodeToString(
                        JsonObject.serializer(),
                        buildJsonObject {
                            put("token", accessToken)
                            put("client_id", app.clientId)
                            put("client_secret", app.clientSecret)
                        },
                    ),
                ),
            )
        }.onFailure { if (it is CancellationException) throw it }
    }

    // Returns null if access_token, refresh_token or expires_in is absent or blank; callers map
    // that null to Offline.
    private fun credentialOf(body: String): TraktCredential? {
        val fields = runCatching { json.parseToJsonElement(body).jsonObject }
            .getOrNull() ?: return null
        val accessToken = fields.string("access_token") ?: return null
        val refreshToken = fields.string("refresh_token") ?: return null
        val expiresIn = fields.long("expires_in") ?: return null
        // created_at is the issue instant in seconds; without it "now" is used
        val createdAtMs = fields.long("created_at")?.let { it * 1000 } ?: nowMs()
        return TraktCredential(accessToken, refreshToken, createdAtMs + expiresIn * 1000)
    }

    // Blank values count as absent, so an empty token or code falls back to its default or fails
    // the parse.
    private fun JsonObject.string(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    // Null for a missing key, a JSON null, or content that is not a whole number (such as 5.5), so
    // the caller's default applies.
    private fun JsonObject.long(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull

    companion object {
        const val DEFAULT_VERIFICATION_URL = "https://auth.trakt.tv/activate"
        const val DEFAULT_INTERVAL_SECONDS = 5L
        const val DEFAULT_EXPIRY_SECONDS = 600L

        /** Added to the poll interval on each SLOW_DOWN reply. */
        const val SLOW_DOWN_STEP_MS = 5_000L

        /** Refresh refusals treated as offline rather than as a rejected token. */
        val TRANSIENT_REFUSALS = setOf(408, 429)

        /** Out-of-band redirect URI sent with token refreshes. */
        const val OOB_REDIRECT = "urn:ietf:wg:oauth:2.0:oob"
    }
}
