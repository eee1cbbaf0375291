package com.calrolia.tv.comics

import com.calrolia.tv.data.ioDispatcher
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Volume thumbnails for the comic library. A cover is loaded from the installed
 * [ComicCoverSource] on demand and kept in a bounded in-memory map so each comic is only
 * loaded once per process. Failures are remembered too — otherwise a grid scrolling by would
 * hammer every broken file on every pass — but only for a while: a miss is kept in a failure
 * ledger that expires after a backoff window, so a file that was briefly unreadable is retried
 * instead of showing a blank cover forever.
 */
object ComicCovers {

    // Mutex-guarded because loading a cover suspends — a slow extraction on the IO dispatcher
    // can interleave with a call to clear().
    private val lock = Mutex()
    private val memo = mutableMapOf<String, ComicCover>()

    /**
     * Failed signatures → when we last tried, and how many times in a row this signature has
     * failed. FIFO-bounded like the memo; a re-insert refreshes the timestamp and streak. A hit
     * inside the backoff window short-circuits the extract attempt; a hit outside it retries, and
     * a second failure there doubles the window ([backoffWindowMs]).
     */
    private val failures = mutableMapOf<String, Backoff>()

    private data class Backoff(val at: Long, val streak: Int)

    /**
     * Bounds both the memo and the failure ledger.
     */
    private const val MEMO_LIMIT = 512

    /** Window a failure is remembered before a retry is allowed: a minute on first failure… */
    private const val FAILURE_BACKOFF_MS = 60_000L

    /** …doubling per consecutive failure, capped at 8× so a dead file costs a little and never forever. */
    private const val MAX_BACKOFF_DOUBLINGS = 3

    /** Backoff window for the [streak]-th consecutive failure: 1 min, doubling to an 8 min cap. */
    internal fun backoffWindowMs(streak: Int): Long =
        FAILURE_BACKOFF_MS shl (streak - 1).coerceIn(0, MAX_BACKOFF_DOUBLINGS)

    /**
     * Monotonic clock for [failures] — injectable so tests can step "five minutes later"
     * without sleeping. Defaults to time since this object first initialized.
     */
    private val started = TimeSource.Monotonic.markNow()
    @Volatile internal var nowMs: () -> Long = { started.elapsedNow().inWholeMilliseconds }

    /**
     * Caps concurrent extractions. The library grid fans out one [cover] call per
     * visible comic; unthrottled, a fast scroll would extract many archives at once.
     * Set by [install]; a `var` (not `val`) because the right width is per-platform:
     * [DEFAULT_CONCURRENT_EXTRACTIONS] by default, [TV_CONCURRENT_EXTRACTIONS] on Android TV.
     */
    @Volatile private var gate = Semaphore(DEFAULT_CONCURRENT_EXTRACTIONS)

    /** Default width of [gate]; [TV_CONCURRENT_EXTRACTIONS] on Android TV. */
    const val DEFAULT_CONCURRENT_EXTRACTIONS = 3
    const val TV_CONCURRENT_EXTRACTIONS = 1

    @Volatile
    private var source: ComicCoverSource? = null

    /**
     * Install [source] (or null for none). A new source also gets a fresh gate of
     * [maxConcurrentExtractions] permits, at least one.
     */
    fun install(source: ComicCoverSource?, maxConcurrentExtractions: Int = DEFAULT_CONCURRENT_EXTRACTIONS) {
        this.source = source
        // Semaphore rejects fewer than one permit.
        gate = Semaphore(maxConcurrentExtractions.coerceAtLeast(1))
    }

    /** The cover for [ref], or null when no thumbnail can be extracted. */
    suspend fun cover(ref: ComicRef): ComicCover? {
        // Read once, so a concurrent install cannot switch sources partway through this call.
        val c = source ?: return null
        val sig = ref.signature
        // The lock is released before loading, so two callers can load the same signature at once;
        // the later result overwrites the earlier.
        lock.withLock { memo[sig]?.let { return it } }
        if (backingOff(sig)) return null
        // Loads that hold a permit on a gate replaced by install are not counted against the new
        // gate.
        val cover = gate.withPermit {
            withContext(ioDispatcher) {
                runCatching { c.load(ref) }
                    .getOrElse {
                        // runCatching would otherwise catch cancellation too; rethrowing keeps a
                        // cancelled load from being recorded as a failure.
                        if (it is CancellationException) throw it
                        rememberFailure(sig)
                        null
                    }
            }
        } ?: return null
        return lock.withLock {
            memo[sig] = cover
            // A success resets the streak, so a later failure starts again at one minute.
            failures.remove(sig)
            // mutableMapOf keeps insertion order, so the first key is the oldest entry and this
            // evicts FIFO, not by recent use.
            while (memo.size > MEMO_LIMIT) memo.remove(memo.keys.first())
            cover
        }
    }

    /** Drop memoised covers and failure backoffs. */
    suspend fun clear() {
        lock.withLock {
            memo.clear()
            failures.clear()
        }
    }

    private suspend fun backingOff(signature: String): Boolean = lock.withLock {
        val b = failures[signature] ?: return@withLock false
        // Streak 2 gives a 120,000 ms window; streak 4 and above stays at 480,000 ms.
        nowMs() - b.at < backoffWindowMs(b.streak)
    }

    internal suspend fun rememberFailure(signature: String) {
        lock.withLock {
            val streak = (failures[signature]?.streak ?: 0) + 1
            // Removing first moves the key to the end of insertion order, so a repeat failure is
            // evicted last; a plain put would keep its old position.
            failures.remove(signature)
            failures[signature] = Backoff(nowMs(), streak)
            while (failures.size > MEMO_LIMIT) failures.remove(failures.keys.first())
        }
    }

    /** Tests only: restore defaults and wipe state. */
    internal suspend fun resetForTest() {
        install(null)
        nowMs = { started.elapsedNow().inWholeMilliseconds }
        clear()
    }
}
