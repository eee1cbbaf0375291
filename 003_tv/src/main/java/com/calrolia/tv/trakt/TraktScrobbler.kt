/*
 * Sends scrobble writes to Trakt one at a time and turns each HTTP reply into a TraktWriteResult.
 * A write drops ignored non-start outcomes, then, under a mutex, checks the shared rate-limit
 * deadline, the item's 409 cooldown and the stored credential, waits out the minimum gap since the
 * last write, posts the request and passes the response to interpret. Replies of 429 and 409
 * update the shared state so later calls return early without a request.
 */
package com.calrolia.tv.trakt

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Writes scrobbles to Trakt, spacing writes apart, honouring rate limits and
 * remembering 409 cooldowns per item.
 *
 * Every outcome is reported to [onResult] before it is returned.
 */
class TraktScrobbler(
    private val app: TraktApp,
    private val transport: TraktTransport,
    private val tokens: TraktTokens,
    private val hosts: TraktHosts = TraktHosts(),
    private val nowMs: () -> Long,
    private val sleepMs: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
    private val onResult: (TraktWriteResult) -> Unit = {},
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Held across the whole check, sleep and send sequence, so concurrent writes queue and the
    // shared timing state stays consistent.
    private val mutex = Mutex()
    // Zero means nothing has been sent yet, so the first write skips the gap wait.
    private var lastWriteMs = 0L
    private var rateLimitedUntilMs = 0L
    // Keyed by item.key; a later 409 overwrites the entry, and an expired entry no longer blocks.
    private val cooldownUntilMs = mutableMapOf<String, Long>()

    /** Sends one scrobble, and reports the verdict to [onResult] before returning it. */
    suspend fun write(
        route: TraktScrobbleRoute,
        item: TraktScrobbleItem,
        percent: Double,
    ): TraktWriteResult = writeInternal(route, item, percent).also(onResult)

    private suspend fun writeInternal(
        route: TraktScrobbleRoute,
        item: TraktScrobbleItem,
        percent: Double,
    ): TraktWriteResult {
        val outcome = TraktScrobble.outcomeOf(percent)
        // An ignored outcome is only sent for a start.
        if (outcome == TraktWatchOutcome.IGNORED && route != TraktScrobbleRoute.START) {
            return TraktWriteResult.NotSent
        }

        return mutex.withLock {
            val now = nowMs()
            // The rate limit covers every item and is checked before the cooldown and the token.
            if (now < rateLimitedUntilMs) return@withLock TraktWriteResult.Deferred(rateLimitedUntilMs)

            // The item is still inside a cooldown learned from an earlier 409.
            val until = cooldownUntilMs[item.key]
            if (until != null && now < until) {
                return@withLock TraktWriteResult.Duplicate(until)
            }

            val credential = tokens.current()
                ?: return@withLock TraktWriteResult.NotSent

            // Last write at 10_000 and now 10_400 gives elapsed 400, so it sleeps 600 ms; sleeping
            // inside the lock also delays queued writes.
            val elapsed = now - lastWriteMs
            if (lastWriteMs != 0L && elapsed < MIN_WRITE_GAP_MS) {
                sleepMs(MIN_WRITE_GAP_MS - elapsed)
            }

            val response = runCatching {
                transport.send(
                    TraktRequest(
                        method = "POST",
                        url = hosts.apiUrl(route.path),
                        headers = TraktHeaders.of(app, credential.accessToken),
                        body = json.encodeToString(JsonObject.serializer(), scrobbleBody(item, percent)),
                    ),
                )
            }.getOrElse {
                // Cancellation is rethrown so the coroutine still stops; any other send failure
                // becomes Offline.
                if (it is CancellationException) throw it
                return@withLock TraktWriteResult.Offline
            }

            // Read after the send rather than reusing now, so the next gap counts from when this
            // request finished.
            lastWriteMs = nowMs()
            interpret(response, outcome, item)
        }
    }

    private suspend fun interpret(
        response: TraktResponse,
        outcome: TraktWatchOutcome,
        item: TraktScrobbleItem,
    ): TraktWriteResult {
        if (response.code in 200..299) return TraktWriteResult.Sent(outcome)

        // 409: Trakt already has this scrobble. Cache the window so we stop
        // asking until it expires.
        if (response.code == 409) {
            // When the body or the timestamp cannot be read, the item is blocked for 60 seconds
            // from now.
            val until = TraktInstant.parseIso8601(field(response.body, "expires_at"))
                ?: (nowMs() + UNREADABLE_409_BACKOFF_MS)
            cooldownUntilMs[item.key] = until
            return TraktWriteResult.Duplicate(until)
        }

        // 422: Trakt rejected the item; treat it as not sent.
        if (response.code == 422) return TraktWriteResult.NotSent

        // 401: the token is no longer valid, so invalidate it.
        if (response.code == 401) {
            tokens.invalidate()
            return TraktWriteResult.Unauthorized
        }

        if (response.code == 429) {
            val wait = response.header("Retry-After")?.trim()?.toLongOrNull()
                ?: DEFAULT_RETRY_AFTER_SECONDS
            // Retry-After is read as whole seconds, so "30" sets the deadline 30_000 ms ahead; a
            // missing or non-numeric value falls back to 60 seconds.
            rateLimitedUntilMs = nowMs() + wait * 1000
            return TraktWriteResult.Deferred(rateLimitedUntilMs)
        }

        // Codes that TraktRefusal maps carry the X-Upgrade-URL header, which may be null; any
        // other code ends as Failed.
        TraktRefusal.of(response.code)?.let { refusal ->
            return TraktWriteResult.Refused(refusal, response.header("X-Upgrade-URL"))
        }

        return TraktWriteResult.Failed(response.code)
    }

    // Gives null instead of throwing when the body is not a JSON object or the field is absent or
    // JSON null.
    private fun field(body: String, name: String): String? = runCatching {
        json.parseToJsonElement(body).jsonObject[name]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    companion object {
        const val MIN_WRITE_GAP_MS = 1_000L
        const val UNREADABLE_409_BACKOFF_MS = 60_000L
        const val DEFAULT_RETRY_AFTER_SECONDS = 60L
    }
}
