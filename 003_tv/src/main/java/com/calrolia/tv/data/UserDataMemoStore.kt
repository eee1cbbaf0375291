package com.calrolia.tv.data

import com.calrolia.tv.model.MediaCard
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Short-lived user-data memory: what the user just watched / set as played, held for [TTL_MS] so
 * stale server state and an immediate refetch can't contradict it. Once the server reflects the
 * change ([merge] clears the memo) or the TTL elapses, the server's truth wins again.
 *
 * An instance-based store with an injected `nowMs` clock; the app wires one to a process-wide
 * monotonic clock via [UserDataMemos].
 */
class UserDataMemoStore(private val nowMs: () -> Long) {
    private val _state = MutableStateFlow<Map<String, UserDataMemo>>(emptyMap())
    val state: StateFlow<Map<String, UserDataMemo>> = _state.asStateFlow()

    /** Remember the given fields (null = keep that field from a live memo). */
    fun remember(itemId: String, positionMs: Long? = null, played: Boolean? = null) {
        val atMs = nowMs()
        // The clock is read once, outside the update lambda, so a retried update still stamps the
        // same time.
        _state.update { memos ->
            val existing = memos[itemId]?.takeIf { !it.isStale(atMs) }
            memos + (itemId to UserDataMemo(
                positionMs = positionMs ?: existing?.positionMs,
                played = played ?: existing?.played,
                atMs = atMs,
            ))
        }
    }

    /**
     * Merge fetched server user-data with any live memo for [itemId].
     * No live memo → the fetch passes through untouched. Every memo field agrees with the fetch
     * (or is unset) → the memo is redundant, it is dropped and the fetch is returned. Otherwise
     * each set memo field wins over the fetched one.
     */
    fun merge(
        itemId: String,
        fetchedPositionMs: Long,
        fetchedPlayed: Boolean,
    ): Pair<Long, Boolean> {
        val memo = live(itemId) ?: return fetchedPositionMs to fetchedPlayed
        val posAgrees = memo.positionMs == null || memo.positionMs == fetchedPositionMs
        val playedAgrees = memo.played == null || memo.played == fetchedPlayed
        // The memo is dropped only when every set field matches the fetch. The returned values
        // then equal the fetch anyway.
        if (posAgrees && playedAgrees) forget(itemId)
        val positionMs = memo.positionMs ?: fetchedPositionMs
        val played = memo.played ?: fetchedPlayed
        return positionMs to played
    }

    /**
     * Overlay the live memos onto a loaded card list. A card with a live memo gets its
     * paused/played flags from the memo; memos are left in place here. Returns the list unchanged
     * when there are no memos.
     */
    fun applyTo(cards: List<MediaCard>): List<MediaCard> {
        val memos = _state.value
        // With no memos the same list instance is returned and the clock is not read.
        if (memos.isEmpty()) return cards
        val atMs = nowMs()
        return cards.map { card ->
            val memo = memos[card.id]?.takeIf { !it.isStale(atMs) } ?: return@map card
            card.copy(
                isPaused = memo.positionMs?.let { it > 0 } ?: card.isPaused,
                played = memo.played ?: card.played,
            )
        }
    }

    /** Drop the memo for [itemId]. */
    fun forget(itemId: String) = _state.update { it - itemId }

    /** Drop all memos. */
    fun clear() { _state.value = emptyMap() }

    /**
     * The live (non-stale) memo for [itemId], or null. A stale memo is forgotten on the way out.
     */
    private fun live(itemId: String): UserDataMemo? {
        val memo = _state.value[itemId] ?: return null
        if (memo.isStale(nowMs())) {
            forget(itemId)
            return null
        }
        return memo
    }

    /**
     * The test is inclusive: a memo stamped at 1_000 is stale at 601_000, exactly TTL_MS later.
     */
    private fun UserDataMemo.isStale(atMs: Long) =
        atMs - this@isStale.atMs >= TTL_MS

    /**
     * TTL_MS = 10 * 60 * 1000 = 600_000 ms.
     */
    companion object {
        /** Memos expire after 10 minutes. */
        const val TTL_MS = 10 * 60 * 1000L
    }
}
