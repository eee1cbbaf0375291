package com.calrolia.tv.source.emby

import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.offline.OfflineWatchGateway
import com.calrolia.tv.sync.WatchState
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * Emby implementation of [OfflineWatchGateway]. Reads watch state in bulk, one call per chunk of
 * item ids, and writes the played flag and resume position back to the server.
 */
class EmbyOfflineWatchGateway(private val sessions: EmbyMediaSessionProvider) : OfflineWatchGateway {

    override fun nowMs(): Long = System.currentTimeMillis()

    /**
     * Unlike write, a failure to open the session or to fetch propagates to the caller.
     */
    override suspend fun read(itemIds: Set<String>): Map<String, WatchState> = withContext(ioDispatcher) {
        if (itemIds.isEmpty()) return@withContext emptyMap()
        val session = sessions.scoped()
        embyReadWatchStates(session.conn, session.userId, itemIds)
    }

    /**
     * Only a failure to open the session is turned into false here; cancellation is rethrown so
     * the caller's coroutine still stops.
     */
    override suspend fun write(itemId: String, state: WatchState): Boolean = withContext(ioDispatcher) {
        val session = try {
            sessions.scoped()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            return@withContext false
        }
        embyWriteWatchState(session.conn, session.userId, itemId, state)
    }

    companion object {
        const val RECHECK_CHUNK_SIZE = 100

        /** Emby tick unit: ticks per millisecond. */
        const val TICKS_PER_MS = 10_000L

        const val WATCH_STATE_FIELDS = "UserDataPlayCount,UserDataLastPlayedDate"

        /** JVM mirror of .NET's `DateTime.MinValue` (0001-01-01T00:00:00Z) in epoch millis. */
        val NET_MIN_VALUE_MS: Long = Instant.parse("0001-01-01T00:00:00Z").toEpochMilli()

        /**
         * Tolerant parser for Emby's `UserData.LastPlayedDate`. Tries an ISO instant, then an
         * offset date-time, then a local date-time taken as UTC. A blank or unparsable stamp
         * yields `null` (never a thrown error); a sentinel at-or-before .NET `MinValue` yields `null`.
         */
        fun parseLastPlayedDate(text: String?): Long? {
            val raw = text?.trim().orEmpty()
            if (raw.isEmpty()) return null
            // Stamps without a zone fall through to the local-time parse and are read as UTC.
            val instant = runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
                ?: runCatching { LocalDateTime.parse(raw).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
                ?: return null
            // Treat a sentinel at-or-before .NET MinValue as "never played".
            return if (instant <= NET_MIN_VALUE_MS) null else instant
        }

        /**
         * A null UserData maps to unplayed, zero count and position, and no markedAt.
         */
        fun EmbyUserData?.toWatchState(): WatchState = WatchState(
            played = this?.played ?: false,
            playCount = this?.playCount ?: 0,
            positionTicks = this?.playbackPositionTicks ?: 0L,
            lastPlayedAtMs = parseLastPlayedDate(this?.lastPlayedDate),
        )
    }
}

/**
 * Chunks [itemIds] across `GET /Users/{userId}/Items?Ids=…`, mapping each returned item's
 * inline `UserData` to a [WatchState]. Blank and duplicate ids are skipped.
 */
internal fun embyReadWatchStates(
    conn: EmbyConnection,
    userId: String,
    itemIds: Collection<String>,
): Map<String, WatchState> {
    val result = LinkedHashMap<String, WatchState>()
    // Each non-blank id is requested once, so at most 100 per call.
    val ids = itemIds.filter { it.isNotBlank() }.distinct()
    for (chunk in ids.chunked(EmbyOfflineWatchGateway.RECHECK_CHUNK_SIZE)) {
        val body = conn.getJson(
            path = "/Users/$userId/Items",
            params = listOf(
                "Ids" to chunk.joinToString(","),
                "Fields" to EmbyOfflineWatchGateway.WATCH_STATE_FIELDS,
                "EnableUserData" to "true",
                "EnableImages" to "false",
                "Limit" to chunk.size.toString(),
            ),
        )
        val page = EmbyJson.decode(EmbyItemsPage.serializer(), body)
        for (item in page.items) {
            if (item.id.isNotBlank()) {
                // Ids the server does not return are absent from the result, not mapped to a
                // default state.
                result[item.id] = with(EmbyOfflineWatchGateway) { item.userData.toWatchState() }
            }
        }
    }
    return result
}

/**
 * Persists [state]. A played item is first marked played (`POST PlayedItems`), ignoring any
 * failure; then the resume position and played flag are stored (`POST UserData`). Returns whether
 * the `UserData` post succeeded.
 */
internal fun embyWriteWatchState(
    conn: EmbyConnection,
    userId: String,
    itemId: String,
    state: WatchState,
): Boolean {
    if (state.played) {
        // This post's outcome never affects the return value; only the UserData post decides it.
        runCatching { conn.getJson("/Users/$userId/PlayedItems/$itemId", method = "POST") }
    }
    return try {
        conn.getJson(
            path = "/Users/$userId/Items/$itemId/UserData",
            method = "POST",
            jsonBody = EmbyJson.encode(
                EmbyUserDataWrite.serializer(),
                EmbyUserDataWrite(
                    playbackPositionTicks = state.positionTicks.coerceAtLeast(0L),
                    played = state.played,
                ),
            ),
        )
        true
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        false
    }
}
