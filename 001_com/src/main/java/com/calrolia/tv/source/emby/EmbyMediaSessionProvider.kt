package com.calrolia.tv.source.emby

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.ScopedRemoteCredential
import com.calrolia.tv.data.StoredConnection
import com.calrolia.tv.data.Transport
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.ErrorRecovery
import com.calrolia.tv.source.MediaSessionProvider
import com.calrolia.tv.source.MediaSourceSession
import com.calrolia.tv.source.RemoteNotUnlockedException
import com.calrolia.tv.source.funnelBaseUrl
import com.calrolia.tv.source.resetPerIdentity
import com.calrolia.tv.source.scopedAuthDeviceId
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * [MediaSessionProvider] for an Emby server. It serves both transports: HOME uses the
 * stored connection and its access token, and REMOTE uses either a remote-access bundle
 * or the device's scoped remote user. The shared [TransportClassifier] picks the
 * transport for each call.
 */
class EmbyMediaSessionProvider(
    private val prefs: AppPrefs,
    /** Client version passed to every [EmbyConnection]. */
    private val clientVersion: String = "dev",
    private val classifier: TransportClassifier = TransportClassifier(),
    private val isEntitled: suspend () -> Boolean = { ProEntitlement.isUnlocked(null) },
    private val healRemoteAccess: suspend () -> Boolean = { false },
    private val clientFactory: () -> OkHttpClient = { embyHttpClient() },
) : MediaSessionProvider {

    private val lock = Mutex()
    private var homeScope: EmbyScope? = null
    private var remoteScope: EmbyScope? = null

    private val _sessionsReset = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val sessionsReset: SharedFlow<Unit> = _sessionsReset.asSharedFlow()

    // The user id comes from the active scope, so on REMOTE it is the scoped user, not the stored
    // home user.
    override suspend fun session(): MediaSourceSession = MediaSourceSession(scoped().userId)

    /** The [EmbyScope] for the current transport, built once and cached until [reset]. */
    suspend fun scoped(): EmbyScope = withContext(ioDispatcher) {
        // The transport is classified on every call, so a network change switches between the two
        // cached scopes without needing a reset.
        if (classifier.classify() == Transport.REMOTE) remote() else home()
    }

    private suspend fun home(): EmbyScope {
        homeScope?.let { return it }
        // Double-checked caching: the first read skips the lock, and the re-check under the lock
        // makes concurrent first callers share one build instead of each building a scope.
        return lock.withLock { homeScope ?: buildHome().also { homeScope = it } }
    }

    private suspend fun remote(): EmbyScope {
        // Entitlement is checked on every call, before the cache, so a cached remote scope stops
        // being served as soon as entitlement is lost.
        if (!isEntitled()) throw RemoteNotUnlockedException()
        remoteScope?.let { return it }
        return lock.withLock { remoteScope ?: buildRemote().also { remoteScope = it } }
    }

    private suspend fun storedConnection(): StoredConnection {
        val conn = prefs.connection() ?: throw NoEmbyConnectionException()
        if (conn.backendKind != BackendKind.EMBY) {
            throw NoEmbyConnectionException(
                "This device is set up against a different kind of server. " +
                    "Run setup again to change it.",
            )
        }
        return conn
    }

    private suspend fun buildHome(): EmbyScope {
        val conn = storedConnection()
        val cfg = EmbyConnection(
            baseUrl = conn.serverUrl,
            token = conn.accessToken.takeIf { it.isNotEmpty() },
            deviceId = prefs.deviceId(),
            clientVersion = clientVersion,
            http = clientFactory(),
        )
        return EmbyScope(cfg, conn.userId)
    }

    // When a remote-access bundle is present, it always takes precedence over the scoped remote
    // user.
    private suspend fun buildRemote(healed: Boolean = false): EmbyScope {
        // A remote-access bundle authenticates against its own funnel surface as its
        // scoped identity; the stored home connection is not read on this path.
        prefs.remoteAccess()?.let { bundle ->
            val scopedUserId = bundle.scopedUserId?.takeIf { it.isNotBlank() }
                ?: throw EmbyRemoteUnavailableException(BUNDLE_WITHOUT_IDENTITY)
            val cfg = EmbyConnection(
                baseUrl = funnelBaseUrl(bundle.funnelHostname),
                token = bundle.scopedToken,
                deviceId = prefs.deviceId(),
                clientVersion = clientVersion,
                http = clientFactory(),
            )
            // Prove the token reaches the scoped user's views before trusting it:
            // a revoked pairing shows up as a 401 here.
            val probe = cfg.call("/Users/$scopedUserId/Views")
            when {
                probe.ok -> return EmbyScope(cfg, scopedUserId)
                // Only a 401 counts as a revoked pairing. Any other failure is reported as a
                // server error, and no heal is attempted.
                probe.status != 401 -> throw EmbyServerException(
                    status = probe.status,
                    contentType = probe.contentType,
                    message = "Emby GET /Users/{id}/Views -> HTTP ${probe.status}",
                    serverText = probe.body,
                )
                // The healed flag limits this to one heal attempt. A second 401 after healing, or
                // a heal that returns false, ends in PAIRING_REVOKED instead of recursing again.
                !healed && healRemoteAccess() -> return buildRemote(healed = true)
                else -> throw EmbyRemoteUnavailableException(PAIRING_REVOKED)
            }
        }

        val conn = storedConnection()
        val cred = prefs.scopedRemoteUser()
            ?: throw EmbyRemoteUnavailableException(NO_REMOTE_IDENTITY)
        // Authenticate as the scoped remote user; a rejected credential is healed
        // once before it errors.
        val auth = authenticateRemote(conn.serverUrl, cred.password)
            ?: healStaleRemoteCredential(conn, cred)
            ?: throw EmbyRemoteUnavailableException(CREDENTIAL_UNRECOVERABLE)
        val cfg = EmbyConnection(
            baseUrl = conn.serverUrl,
            token = auth.token,
            deviceId = prefs.deviceId(),
            clientVersion = clientVersion,
            http = clientFactory(),
        )
        return EmbyScope(cfg, auth.userId)
    }

    /**
     * When the saved scoped credential no longer authenticates, read the current
     * password with the stored owner connection via [EmbyCredentialStore]; if it
     * differs from the saved one, authenticate with it and save it. Null when the
     * read fails, the password is unchanged, or the new one is also rejected.
     */
    private suspend fun healStaleRemoteCredential(
        conn: StoredConnection,
        dead: ScopedRemoteCredential,
    ): RemoteAuth? {
        val admin = EmbyConnection(
            baseUrl = conn.serverUrl,
            token = conn.accessToken.takeIf { it.isNotEmpty() },
            deviceId = prefs.deviceId(),
            clientVersion = clientVersion,
            http = clientFactory(),
        )
        // Any failure to read the current password counts as not recoverable rather than being
        // thrown.
        val fresh = runCatching { EmbyCredentialStore.read(admin, dead.userId) }.getOrNull() ?: return null
        // If the password is unchanged, authenticating again would get the same 401, so it is
        // reported as unrecoverable.
        if (fresh == dead.password) return null
        val retried = authenticateRemote(conn.serverUrl, fresh) ?: return null
        // The new password is saved only after it has actually authenticated.
        prefs.saveScopedRemoteUser(dead.userId, fresh)
        return retried
    }

    /**
     * Log in as the scoped remote user and read the user it actually got. Returns null
     * only when the password is rejected (401); anything else is an error.
     */
    private suspend fun authenticateRemote(
        baseUrl: String,
        password: String,
    ): RemoteAuth? {
        val cfg = EmbyConnection(
            baseUrl = baseUrl,
            token = null,
            deviceId = prefs.deviceId(),
            clientVersion = clientVersion,
            http = clientFactory(),
        )
        val r = cfg.call(
            path = "/Users/AuthenticateByName",
            method = "POST",
            jsonBody = EmbyJson.encode(
                EmbyAuthRequest.serializer(),
                EmbyAuthRequest("Calrolia Remote", password),
            ),
        )
        // A 401 is the only null result, which lets the caller tell a rejected password (healable)
        // from a server fault (thrown).
        if (r.status == 401) return null
        if (!r.ok) throw EmbyServerException(r.status, r.contentType, "Emby POST /Users/AuthenticateByName -> HTTP ${r.status}", r.body)
        val result = EmbyJson.decode(EmbyAuthResult.serializer(), r.body)
        val token = result.accessToken?.takeIf { it.isNotBlank() }
            ?: error("Emby returned no access token authenticating 'Calrolia Remote'.")
        val userId = result.user?.id?.takeIf { it.isNotBlank() }
            ?: error("Emby returned no user for 'Calrolia Remote'.")
        return RemoteAuth(token = token, userId = userId)
    }

    private class RemoteAuth(val token: String, val userId: String)

    /**
     * A connection to the stored server with no token installed, whose device id is
     * stamped with [purpose] so its authentication gets its own session.
     */
    internal suspend fun authConnection(purpose: String): EmbyConnection = withContext(ioDispatcher) {
        /**
         * This reads the connection directly, so no backend-kind check is applied here.
         */
        val conn = prefs.connection() ?: throw NoEmbyConnectionException()
        EmbyConnection(
            baseUrl = conn.serverUrl,
            token = null,
            deviceId = scopedAuthDeviceId(prefs.deviceId(), purpose),
            clientVersion = clientVersion,
            http = clientFactory(),
        )
    }

    internal suspend fun tokenConnection(
        token: String,
        baseUrl: String? = null,
    ): EmbyConnection = withContext(ioDispatcher) {
        val conn = prefs.connection() ?: throw NoEmbyConnectionException()
        EmbyConnection(
            baseUrl = baseUrl ?: conn.serverUrl,
            token = token,
            deviceId = prefs.deviceId(),
            clientVersion = clientVersion,
            http = clientFactory(),
        )
    }

    // Both caches are cleared under the same lock used for building. This waits for any build in
    // progress, so that build's result is dropped rather than left cached afterwards.
    override suspend fun reset() {
        lock.withLock {
            homeScope = null
            remoteScope = null
        }
        resetPerIdentity()
        // The signal is emitted only after the caches are cleared, so collectors that call back in
        // get freshly built scopes. tryEmit never suspends; with one buffered slot, a reset that
        // arrives while a signal is still pending may be dropped.
        _sessionsReset.tryEmit(Unit)
    }

    override fun connectionErrorMessage(t: Throwable, recovery: ErrorRecovery): String =
        com.calrolia.tv.source.emby.connectionErrorMessage(t, recovery)

    private companion object {
        const val BUNDLE_WITHOUT_IDENTITY =
            "This device's watch-from-anywhere details are incomplete. Ask for a new pairing code and pair this device again."
        const val NO_REMOTE_IDENTITY =
            "Watching away from home needs this device to be paired first. Ask for a pairing code on the computer that runs your server."
        const val CREDENTIAL_UNRECOVERABLE =
            "This device's saved watch-from-anywhere details no longer work on your server, and the current ones could not be recovered. Pair this device again to restore access."
        const val PAIRING_REVOKED =
            "Watch-from-anywhere access for this device was reset on your server. Ask for a new pairing code and pair this device again."
    }
}
