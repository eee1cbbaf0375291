package com.calrolia.tv.source.plex

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.ErrorRecovery
import com.calrolia.tv.source.MediaSessionProvider
import com.calrolia.tv.source.MediaSourceSession
import com.calrolia.tv.source.resetPerIdentity
import com.calrolia.tv.source.plex.connectionErrorMessage as plexConnectionErrorMessage
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * Backend-branded ([BackendKind.PLEX]) [MediaSessionProvider] for Plex.
 *
 * Builds the live [PlexConnection] from the stored connection record and caches
 * it until [reset].
 */
class PlexMediaSessionProvider(
    private val prefs: AppPrefs,
    private val platform: String = "Windows",
    private val clientVersion: String = "dev",
    private val clientFactory: () -> OkHttpClient = { plexHttpClient() },
) : MediaSessionProvider {

    private val lock = Mutex()
    private var cached: PlexConnection? = null
    private var cachedSession: MediaSourceSession? = null
    private val _sessionsReset = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val sessionsReset: SharedFlow<Unit> = _sessionsReset.asSharedFlow()

    /**
     * Connects if needed and returns the [MediaSourceSession] built alongside the
     * connection from the stored connection record.
     */
    override suspend fun session(): MediaSourceSession {
        // Builds on first use and fills cachedSession as a side effect; if reset() clears it
        // before the read below, this throws instead of returning a stale session.
        connection()
        val s = cachedSession
        if (s != null) return s
        throw NoPlexConnectionException()
    }

    suspend fun connection(): PlexConnection = withContext(ioDispatcher) {
        // The second check under the lock makes concurrent first callers build only once; later
        // calls take the unlocked fast path.
        cached ?: lock.withLock { cached ?: build().also { cached = it } }
    }

    private suspend fun build(): PlexConnection {
        val conn = prefs.connection() ?: throw NoPlexConnectionException()
        // A record written against another backend must not authorise this engine.
        if (conn.backendKind != BackendKind.PLEX) {
            throw NoPlexConnectionException(
                "This device is set up against a different kind of server. Run setup again to change it.",
            )
        }
        // Set before the connection is cached, so any caller that sees a cached connection also
        // finds its session.
        cachedSession = MediaSourceSession(conn.userId)
        return PlexConnection(
            baseUrl = conn.serverUrl,
            token = conn.accessToken.takeIf { it.isNotEmpty() },
            clientIdentifier = prefs.deviceId(),
            product = "Calrolia",
            clientVersion = clientVersion,
            platform = platform,
            device = "Calrolia",
            http = clientFactory(),
        )
    }

    /** Drop the cached connection + caller-specific userId after sign-out. */
    override suspend fun reset() {
        lock.withLock {
            cached = null
            cachedSession = null
        }
        // Drop the shared per-identity state, then tell listeners the sessions were reset.
        resetPerIdentity()
        // With one buffer slot, tryEmit does not suspend; a signal is sent only after the cached
        // state is cleared, so listeners that reconnect get a fresh build.
        _sessionsReset.tryEmit(Unit)
    }

    override fun connectionErrorMessage(t: Throwable, recovery: ErrorRecovery): String =
        plexConnectionErrorMessage(t, recovery)
}
