package com.calrolia.tv.seerr

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * "Is Jellyseerr / Overseerr running?"
 *
 * Detected once and memoised until [forget] is called.
 *
 * Concurrency: [resolve] serialises on a [Mutex] with a fast `resolved`
 * path, so concurrent callers trigger exactly one probe and later calls
 * are free. A failing Jellyfin base URL lookup ([CancellationException]
 * excepted) is treated as no base URL.
 */
class SeerrPresence(
    private val detector: SeerrDetector,
    /** Supplies the Jellyfin base URL for detection; may return null. */
    private val jellyfinBaseUrl: suspend () -> String?,
    /** Whether a URL's host is on the home network; passed through to the detector. */
    private val isHomeNetworkUrl: (String) -> Boolean,
) {
    private val gate = Mutex()

    @Volatile private var found: SeerrService? = null
    @Volatile private var resolved: Boolean = false

    /** The probe result if one has completed, else null. Never triggers a probe. */
    fun peek(): SeerrService? = found

    /** Whether a probe has completed (possibly finding nothing). */
    fun isResolved(): Boolean = resolved

    /**
     * Run detection once and cache the result. Safe to call any number of
     * times (concurrent callers serialise; later calls are instant).
     */
    suspend fun resolve(): SeerrService? {
        if (resolved) return found
        gate.withLock {
            // Re-check under the lock: callers that queued behind the first probe return its
            // result without probing again.
            if (resolved) return@withLock
            // runCatching would also catch cancellation; rethrowing it keeps a cancelled caller
            // from caching a null-base result.
            val base = runCatching { jellyfinBaseUrl() }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            // If detect throws, resolved stays false and the lock is released, so the next call
            // probes again instead of caching a failure. Found is written before resolved so a
            // lock-free reader that sees resolved also sees this result.
            found = detector.detect(base, isHomeNetworkUrl)
            resolved = true
        }
        return found
    }

    /**
     * Drop the memo (e.g. on session change, which may switch between
     * Jellyfin servers). A racing [resolve] may briefly publish a stale
     * result.
     */
    fun forget() {
        found = null
        resolved = false
    }
}
