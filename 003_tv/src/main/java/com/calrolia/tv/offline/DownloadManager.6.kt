package com.calrolia.tv.offline

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DownloadManager(
    /** Whether this device is still unlocked. */
    private val isEntitled: suspend () -> Boolean,
    /** Whether the network currently allows downloads. */
    private val networkAllows: suspend () -> Boolean,
    internal val clock: () -> Long,
) {
    private val mutex = Mutex()

    @Volatile
    internal var identityEpoch: Long = 0L

    /**
     * Picks the next queued download, marks it running and transfers it. When nothing may
     * start, reports why through [blockedOrIdle].
     */
    suspend fun pump(): PumpResult {
        val picked = mutex.withLock {
            if (!DownloadGate.mayStart(isEntitled())) return@withLock null
            if (!networkAllows()) return@withLock null
            val catalog = current()
            val next = DownloadQueue.next(catalog.items.values, clock()) ?: return@withLock null
            // Mark it running before releasing the lock so a concurrent pump cannot pick the same
            // item.
            persist(
                catalog.copy(
                    items = catalog.items + (next.itemId to next.copy(state = DownloadState.RUNNING))
                )
            )
            // Capture the epoch under the same lock as the pick, so the cancel path can tell
            // whether the identity changed since.
            next to identityEpoch
        } ?: return blockedOrIdle()
        val (item, epoch) = picked
        return try {
            transfer(item, epoch)
        } catch (e: CancellationException) {
            // Put a cancelled transfer back in the queue, unless the identity changed meanwhile.
            withContext(NonCancellable) {
                // The coroutine is already cancelled, so without NonCancellable this suspending
                // lock would throw at once and the item would stay running.
                mutex.withLock {
                    val catalog = current()
                    if (identityEpoch == epoch) {
                        catalog.items[item.itemId]?.let {
                            // Only a still-running entry is requeued; any other state was set by
                            // someone else and is kept.
                            if (it.state == DownloadState.RUNNING) {
                                persist(
                                    catalog.copy(
                                        items = catalog.items +
                                            (it.itemId to it.copy(state = DownloadState.QUEUED))
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // Rethrow so callers still see the cancellation.
            throw e
        }
    }

    /**
     * Pumps until the queue is idle or blocked, or [max] downloads have been handled.
     * Returns how many completed.
     */
    suspend fun runQueue(max: Int = Int.MAX_VALUE): Int {
        var completed = 0
        var handled = 0
        // A max of zero or less returns 0 without pumping. Failed and stopped downloads count
        // toward max.
        while (handled < max) {
            val done = when (pump()) {
                is PumpResult.Completed -> {
                    completed++
                    handled++
                    false
                }
                is PumpResult.Failed -> {
                    handled++
                    false
                }
                is PumpResult.Stopped -> {
                    handled++
                    false
                }
                PumpResult.Idle, is PumpResult.Blocked -> true
            }
            if (done) return completed
        }
        return completed
    }

    private suspend fun blockedOrIdle(): PumpResult {
        // These checks run outside the lock, so the reported reason reflects the current state,
        // not necessarily what stopped the pick.
        val entitled = isEntitled()
        if (!entitled) {
            return PumpResult.Blocked(
                "New downloads are paused because this device is no longer unlocked. What you have already downloaded stays on this device and still plays."
            )
        }
        if (!networkAllows()) {
            return PumpResult.Blocked(
                "Downloads are set to Wi-Fi only. They will continue when this device is back on Wi-Fi."
            )
        }
        return PumpResult.Idle
    }
}
