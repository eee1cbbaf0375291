package com.calrolia.tv.offline

import com.calrolia.tv.sync.BaselineEntry
import com.calrolia.tv.sync.WatchState
import com.calrolia.tv.sync.WatchStateMerge

/**
 * Folds local playback observations into the pending offline watch log, then reconciles that log
 * against the server at the next connection. Stateless, so the played classification, flip
 * detection and the merge decision can be tested on their own, like [WatchStateMerge].
 */
object OfflineWatchLog {

    /** Ticks are 100-nanosecond intervals: one millisecond is 10 000 ticks. */
    const val TICKS_PER_MS = 10_000L

    /** An item counts as played once at least 90% of it is finished ... */
    const val PLAYED_FRACTION = 0.9

    /** ... or once the position is within the final minute. */
    const val PLAYED_REMAINING_MS = 60_000L

    /**
     * The [OfflineWatchRecord] for one finished or stopped play session.
     *
     * The play count is only raised by a session that flips the item from unplayed to played; a
     * partially-watched item keeps the count it already had.
     *
     * [baseline] is preserved unchanged: a local observation says nothing about the server.
     */
    fun record(previous: OfflineWatchRecord?, positionMs: Long, runtimeMs: Long, atMs: Long): OfflineWatchRecord {
        val played = isPlayed(positionMs, runtimeMs)
        // Played is sticky: a later partial session on an item already recorded as played leaves
        // it played and keeps its count.
        val wasPlayed = previous?.recorded?.played ?: false
        // The last known count: the recorded one, else the baseline's, else none.
        val baseCount = previous?.recorded?.playCount ?: previous?.baseline?.playCount ?: 0

        // A negative position is clamped to zero before conversion; 90 000 ms becomes 900 000 000
        // ticks.
        return OfflineWatchRecord(
            recorded = WatchState(
                played = played || wasPlayed,
                playCount = if (played && !wasPlayed) baseCount + 1 else baseCount,
                // A finished item has no resume point.
                positionTicks = if (played) 0L else positionMs.coerceAtLeast(0L) * TICKS_PER_MS,
                lastPlayedAtMs = atMs,
            ),
            baseline = previous?.baseline,
        )
    }

    /**
     * The [OfflineWatchRecord] for an explicit watched / unwatched toggle.
     *
     * A flip to **watched** advances the play count unless the item was already played, clears the
     * position and stamps [atMs] as the last played time. A flip to **unwatched** clears the count
     * and position and keeps the prior last played stamp.
     *
     * When [settled] is true the new state also becomes the baseline; otherwise the previous
     * baseline is kept.
     */
    fun recordWatchedFlag(previous: OfflineWatchRecord?, played: Boolean, atMs: Long, settled: Boolean = false): OfflineWatchRecord {
        val wasPlayed = previous?.recorded?.played ?: false
        // The last known count (see `record`).
        val baseCount = previous?.recorded?.playCount
            ?: previous?.baseline?.playCount
            ?: 0
        val recorded = if (played) {
            WatchState(
                played = true,
                playCount = if (wasPlayed) baseCount else baseCount + 1,
                positionTicks = 0L,
                lastPlayedAtMs = atMs,
            )
        } else {
            // Unwatched resets the count to zero, whatever it was before.
            WatchState(
                played = false,
                playCount = 0,
                positionTicks = 0L,
                // A toggle to unwatched is not a play: keep the prior stamp.
                lastPlayedAtMs = previous?.recorded?.lastPlayedAtMs ?: previous?.baseline?.lastPlayedAtMs,
            )
        }

        // When settled, baseline and recorded hold the same state, so the next merge treats this
        // state as the known server value.
        return OfflineWatchRecord(recorded, if (settled) recorded else previous?.baseline)
    }

    /** Whether a finish at [positionMs] of a [runtimeMs]-long item counts as played. */
    fun isPlayed(positionMs: Long, runtimeMs: Long): Boolean {
        // A zero or negative runtime is never played, which also keeps the division below off a
        // zero runtime.
        if (runtimeMs <= 0L) return false
        // Within the final minute counts as played whatever the fraction. Below ten minutes this
        // is the lower bar (5 min: 240 000 ms against 270 000 ms at 90%); under one minute any
        // position qualifies.
        if (positionMs >= runtimeMs - PLAYED_REMAINING_MS) return true
        // 2 430 000 of 2 700 000 ms gives exactly 0.9 and counts as played.
        return positionMs.toDouble() / runtimeMs.toDouble() >= PLAYED_FRACTION
    }

    /**
     * Reconciles pending observations against [serverNow] and decides what each side must do.
     *
     * One [WatchStateMerge.merge] per item, fanned out into three plans; items the server did not
     * report are skipped.
     */
    fun plan(
        pending: Map<String, OfflineWatchRecord>,
        serverNow: Map<String, WatchState>,
    ): OfflineSyncPlan {
        val serverWrites = mutableMapOf<String, WatchState>()
        val localUpdates = mutableMapOf<String, WatchState>()
        val settled = mutableMapOf<String, WatchState>()

        for ((itemId, record) in pending) {
            // Items absent from serverNow appear in none of the three maps.
            val server = serverNow[itemId] ?: continue
            // A null baseline passes no entry; otherwise the one stored baseline fills both
            // arguments of the BaselineEntry.
            val result = WatchStateMerge.merge(record.recorded, server, record.baseline?.let { BaselineEntry(it, it) })

            if (result.writeScoped) serverWrites[itemId] = result.desired
            if (result.writeOwner) localUpdates[itemId] = result.desired
            // Every merged item settles at the desired state.
            settled[itemId] = result.desired
        }

        return OfflineSyncPlan(serverWrites, localUpdates, settled)
    }
}
