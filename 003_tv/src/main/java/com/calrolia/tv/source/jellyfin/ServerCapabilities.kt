package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.ServerVersion
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jellyfin.sdk.api.client.extensions.systemApi

/**
 * Negotiates optional Jellyfin API features against the connected server.
 *
 * The server version is read from `getPublicSystemInfo` (public, unauthenticated) and cached against
 * the current base URL, so the server is asked at most once per base URL.
 *
 * Consumers should gate an optional feature on [supports] and treat the unknown/older case as
 * "not supported", so a missing version never hard-fails.
 */
class ServerCapabilities(private val provider: JellyfinClientProvider) {
    private val mutex = Mutex()
    @Volatile private var measuredAt: String? = null
    @Volatile private var cachedVersion: String? = null

    /** The server's version string (e.g. "10.10.0"), or null if it can't be determined. Cached per base URL. */
    suspend fun version(): String? {
        val api = runCatching { provider.session().api }.getOrNull() ?: return null
        val key = api.baseUrl
        if (measuredAt == key) return cachedVersion
        return mutex.withLock {
            // Checked again under the lock so that concurrent first callers query the server only
            // once.
            if (measuredAt == key) return@withLock cachedVersion
            // A failed lookup caches null for this base URL, so the server is not asked again
            // until the base URL changes.
            val v = runCatching { api.systemApi.getPublicSystemInfo().content.version }
                .getOrElse { if (it is CancellationException) throw it else null }
            // cachedVersion is written before measuredAt, so a lock-free reader that sees its key
            // match on the fast path also sees this version.
            cachedVersion = v
            measuredAt = key
            v
        }
    }

    /** True when the connected server is confirmed at or above [minimum]; unknown ⇒ false. */
    suspend fun supports(minimum: String): Boolean =
        ServerVersion.atLeast(version(), minimum)
}
