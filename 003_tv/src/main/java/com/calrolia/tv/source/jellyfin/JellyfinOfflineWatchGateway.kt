package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.offline.OfflineWatchGateway
import com.calrolia.tv.sync.WatchState
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.withContext
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.model.serializer.toUUID
import org.jellyfin.sdk.model.api.UserItemDataDto

/**
 * [OfflineWatchGateway] backed by the Jellyfin session of [provider]: reads and
 * writes per-user watch data via GetItems and [jellyfinWriteUserData].
 */
class JellyfinOfflineWatchGateway(
    private val provider: JellyfinClientProvider,
) : OfflineWatchGateway {
    /**
     * Reads the user data of [itemIds] with one GetItems request per
     * [RECHECK_CHUNK_SIZE] ids. Ids that aren't UUIDs are skipped; items the
     * server doesn't return are missing from the result.
     */
    override suspend fun read(itemIds: Set<String>): Map<String, WatchState> =
        withContext(ioDispatcher) {
            // One session serves every chunk of this read.
            val session = provider.session()
            // A later duplicate item overwrites an earlier one.
            val states = LinkedHashMap<String, WatchState>()

            // Ids that can't be parsed are dropped before chunking. 250 ids make three requests of
            // 100, 100 and 50, and an empty set makes none.
            itemIds
                .mapNotNull { runCatching { it.toUUID() }.getOrNull() }
                .chunked(RECHECK_CHUNK_SIZE)
                .forEach { chunk ->
                    val response by session.api.itemsApi.getItems(
                        userId = session.userId,
                        fields = emptyList(),
                        enableUserData = true,
                        ids = chunk,
                        enableImages = false,
                    )
                    // A null item list counts as empty.
                    for (item in response.items.orEmpty()) {
                        // Keys are the server's UUID string, hyphenated lowercase, which may not
                        // match the caller's spelling of the id.
                        states[item.id.toString()] = item.userData.toWatchState()
                    }
                }

            states
        }

    override suspend fun write(
        itemId: String,
        state: WatchState,
    ): Boolean =
        withContext(ioDispatcher) {
            val session = provider.session()
            jellyfinWriteUserData(session.api, session.userId, itemId, state)
        }

    /**
     * Uses the same frame as lastPlayedMs, so the two compare directly.
     */
    override fun nowMs(): Long = seamNowMs()

    companion object {
        const val RECHECK_CHUNK_SIZE = 100

        /** Local wall-clock time read as UTC, the same frame [toWatchState] uses for last-played dates. */
        fun seamNowMs(): Long = dateTimeToEpochMs(LocalDateTime.now())

        // 1970-01-01T00:00:01 gives 1000 whatever the device's zone.
        fun dateTimeToEpochMs(dt: LocalDateTime): Long = dt.toInstant(ZoneOffset.UTC).toEpochMilli()

        /** Missing user data maps to an unwatched state; [LocalDateTime.MIN] means never played. */
        fun UserItemDataDto?.toWatchState(): WatchState =
            WatchState(
                played = this?.played ?: false,
                playCount = this?.playCount ?: 0,
                positionTicks = this?.playbackPositionTicks ?: 0L,
                lastPlayedAtMs =
                    this
                        ?.lastPlayedDate
                        ?.takeIf { it != LocalDateTime.MIN }
                        ?.let { dateTimeToEpochMs(it) },
            )
    }
}
