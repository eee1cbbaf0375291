package com.calrolia.tv.data

import com.calrolia.tv.model.MediaCard
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.TimeSource

/**
 * Process-wide facade over [UserDataMemoStore] wired to a process-wide monotonic clock.
 */
object UserDataMemos {
    /**
     * The mark is taken when the object is first touched, so the clock starts at 0 then and
     * ignores wall-clock changes.
     */
    private val origin = TimeSource.Monotonic.markNow()

    /**
     * There is one store per process, so every caller reads and writes the same memo map.
     */
    private val store = UserDataMemoStore(
        nowMs = { origin.elapsedNow().inWholeMilliseconds },
    )

    /** The current memos. */
    val state: StateFlow<Map<String, UserDataMemo>> get() = store.state

    /** Remember the given fields (null = keep that field from a live memo). */
    fun remember(itemId: String, positionMs: Long? = null, played: Boolean? = null) =
        store.remember(itemId, positionMs, played)

    /** Merge freshly fetched user-data with the live memo; see [UserDataMemoStore.merge]. */
    fun merge(itemId: String, fetchedPositionMs: Long, fetchedPlayed: Boolean): Pair<Long, Boolean> =
        store.merge(itemId, fetchedPositionMs, fetchedPlayed)

    /** Overlay live memos onto a loaded card list; see [UserDataMemoStore.applyTo]. */
    fun applyTo(cards: List<MediaCard>): List<MediaCard> = store.applyTo(cards)

    /** Drop the memo for [itemId]. */
    fun forget(itemId: String) = store.forget(itemId)

    /** Drop all memos. */
    fun clear() = store.clear()
}
