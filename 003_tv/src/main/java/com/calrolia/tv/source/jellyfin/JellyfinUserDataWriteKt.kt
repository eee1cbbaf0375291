package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.sync.WatchState
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.HttpMethod
import org.jellyfin.sdk.model.serializer.toUUID

internal const val USER_DATA_WRITE_ROUTE = "/UserItems/{itemId}/UserData"

/**
 * The ISO `LastPlayedDate` wire string for a [WatchState] seam ms. The seam is
 * a naive-UTC wall-clock ms, read as wall-clock time in [clientZone].
 */
internal fun lastPlayedWireValue(seamMs: Long, clientZone: ZoneId = ZoneId.systemDefault()): String =
    DateTimeFormatter.ISO_INSTANT.format(seamMsToInstant(seamMs, clientZone))

/** The seam's naive-UTC wall-clock ms as the real instant in [clientZone]. */
internal fun seamMsToInstant(seamMs: Long, clientZone: ZoneId = ZoneId.systemDefault()): Instant =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(seamMs), ZoneOffset.UTC)
        .atZone(clientZone).toInstant()

/**
 * One user-data write: POST /UserItems/{itemId}/UserData. Any failure other
 * than cancellation is swallowed and surfaces as `false`.
 */
internal suspend fun jellyfinWriteUserData(
    api: ApiClient,
    userId: UUID,
    itemId: String,
    state: WatchState,
): Boolean {
    return try {
        // A bad itemId makes toUUID() throw inside this try, so it returns false rather than
        // crashing. A null lastPlayedAtMs sends null. A seam of 0 ms in a UTC+2 zone is sent as
        // 1969-12-31T22:00:00Z.
        api.request(
            HttpMethod.POST,
            USER_DATA_WRITE_ROUTE,
            mapOf("itemId" to itemId.toUUID()),
            mapOf("userId" to userId),
            JellyfinUserDataWrite(
                played = state.played,
                playCount = state.playCount,
                playbackPositionTicks = state.positionTicks,
                lastPlayedDate = state.lastPlayedAtMs?.let(::lastPlayedWireValue),
            ),
        )
        // Any response that doesn't throw counts as success.
        true
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still stops. Swallowing it here would
        // turn a cancel into a plain false.
        throw e
    } catch (e: Throwable) {
        false
    }
}
