package com.calrolia.tv.data

import com.calrolia.tv.model.MediaCard
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A process-wide, session-scoped scratchpad of playback state the user just wrote — keyed by item
 * id. A server read-back that races an async write can hand back the pre-write value; the read
 * path ([merge] / [applyTo]) therefore trusts the memo over a fetch that hasn't caught up:
 *
 *  - A fetch that AGREES with a memo (read-after-write confirmed) retires it.
 *  - A fetch that DISAGREES is suppressed: the memo's values are used and the memo stays in place
 *    until a later fetch agrees.
 *
 * Held in memory only, so it is lost when the process dies.
 */
object UserDataMemos {

    private val _state = MutableStateFlow<Map<String, UserDataMemo>>(emptyMap())
    val state: StateFlow<Map<String, UserDataMemo>> = _state.asStateFlow()

    /** Cache the write we just sent for [itemId]; a `null` field leaves that part of any existing
     *  memo untouched (a resume write only knows the position — it must never overwrite a known
     *  [played]; a play only knows played — it must not clear a position). */
    fun remember(itemId: String, positionMs: Long? = null, played: Boolean? = null) {
        // update re-runs the lambda if another write lands first, so concurrent remember calls for
        // different items don't drop each other.
        _state.update { memos ->
            val prev = memos[itemId]
            memos + (itemId to UserDataMemo(
                positionMs = positionMs ?: prev?.positionMs,
                played = played ?: prev?.played,
            ))
        }
    }

    /**
     * Reconcile a freshly fetched [itemId] userData against the standing memo and return the
     * values to ACTUALLY apply:
     *  - **No memo:** the fetch is authoritative — return it unchanged.
     *  - **Memo agrees:** the read-after-write caught up — retire the memo, apply the fetch.
     *  - **Memo disagrees:** a lagging/stale read — suppress it, return the memo's known field(s)
     *    (leaving any field the memo didn't know as the fetch had it).
     */
    fun merge(itemId: String, fetchedPositionMs: Long, fetchedPlayed: Boolean): Pair<Long, Boolean> {
        val memo = _state.value[itemId] ?: return fetchedPositionMs to fetchedPlayed
        // A field the memo never knew counts as agreeing. For example, a position-only memo
        // retires on a matching position whatever the fetched played flag is.
        val posAgrees = memo.positionMs == null || memo.positionMs == fetchedPositionMs
        val playedAgrees = memo.played == null || memo.played == fetchedPlayed
        if (posAgrees && playedAgrees) {
            // Retiring here means a later stale fetch for this item is applied as-is.
            _state.update { if (it[itemId] === memo) it - itemId else it }
            return fetchedPositionMs to fetchedPlayed
        }
        // Example: memo (5000, null) and fetch (0, true) return (5000, true), and the memo stays.
        return (memo.positionMs ?: fetchedPositionMs) to (memo.played ?: fetchedPlayed)
    }

    /**
     * Overlay memos onto raw [cards] for display. A memo sets paused-vs-new from its position
     * (paused when above 0) and the played bit from its play flag; fields the memo doesn't know
     * keep the card's values.
     */
    fun applyTo(cards: List<MediaCard>): List<MediaCard> {
        // One snapshot is read, so every card is overlaid against the same map even if memos
        // change mid-call.
        val memos = _state.value
        if (memos.isEmpty()) return cards
        return cards.map { card ->
            val memo = memos[card.id] ?: return@map card
            // A memo position of 0 sets isPaused false, and a null position keeps the card's own
            // flag.
            card.copy(
                isPaused = memo.positionMs?.let { it > 0L } ?: card.isPaused,
                played = memo.played ?: card.played,
            )
        }
    }

    /** Drop [itemId]'s memo. */
    fun forget(itemId: String) {
        _state.update { it - itemId }
    }

    /** Drop every memo. */
    fun clear() {
        _state.value = emptyMap()
    }
}
