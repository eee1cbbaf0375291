package com.calrolia.tv.offline

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs the download pump on its own schedule.
 *
 * [wake] turns the pump until the queue has nothing left to do, polling while
 * queued or running work is still outstanding. [settleUp] flushes the offline
 * watch positions to the server.
 */
class DownloadCoordinator(
    private val downloads: DownloadManager,
    private val sync: OfflineWatchSync,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
) {
    /** One loop at a time. A second wake must not start a second worker. */
    private val draining = AtomicBoolean(false)

    /** Set by every wake; a loop that ends with it still set turns the pump again. */
    private val pending = AtomicBoolean(false)

    /**
     * Turn the pump now. Never blocks: a wake that finds the loop already
     * running leaves the work to that loop.
     */
    fun wake() {
        // Only the caller that flips the flag from false to true launches a loop. Every other wake
        // returns at once.
        pending.set(true)
        if (!draining.compareAndSet(false, true)) return
        scope.launch {
            pending.set(false)
            try {
                drain()
            } catch (c: CancellationException) {
                // Rethrown so that cancelling the scope ends the loop instead of being logged as a
                // failed pass.
                throw c
            } catch (t: Throwable) {
                // A failing pass must not take the worker with it. The next
                // wake gets another go at it.
                log("download loop stopped: ${t.message}")
            } finally {
                // Cleared on every exit, including failure and cancellation, so a later wake can
                // start a fresh loop.
                draining.set(false)
            }
            if (pending.get()) wake()
        }
    }

    /**
     * Send the offline watch positions to the server. Failures are swallowed;
     * a later call tries again.
     */
    fun settleUp() {
        scope.launch {
            runCatching { sync.flush() }
        }
    }

    private suspend fun drain() {
        while (true) {
            when (val step = downloads.pump()) {
                is PumpResult.Completed,
                is PumpResult.Failed,
                is PumpResult.Stopped,
                -> continue // the next item in the queue may be waiting behind it

                // The loop returns only when no item is QUEUED or RUNNING. Otherwise it rechecks
                // every IDLE_POLL_MS, 15 seconds.
                PumpResult.Idle,
                // Backing off: the queue is not empty, but nothing can run yet.
                is PumpResult.Blocked,
                -> {
                    // Work still marked QUEUED or RUNNING would otherwise sit
                    // until the next wake; poll for it instead.
                    if (hasOutstandingWork()) {
                        // Cancellable, so a cancelled scope ends a sleeping loop here.
                        delay(IDLE_POLL_MS)
                        continue
                    }
                    return
                }
            }
        }
    }

    private suspend fun hasOutstandingWork(): Boolean =
        downloads.catalog().items.values.any { it.state == DownloadState.QUEUED || it.state == DownloadState.RUNNING }

    companion object {
        /**
         * How long a drain that found outstanding work waits before looking
         * again.
         */
        const val IDLE_POLL_MS = 15_000L
    }
}
