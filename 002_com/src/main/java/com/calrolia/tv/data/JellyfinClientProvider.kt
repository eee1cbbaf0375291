package com.calrolia.tv.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.AuthenticateUserByName
import org.jellyfin.sdk.model.api.AuthenticationResult
import org.jellyfin.sdk.model.serializer.toUUID

class JellyfinClientProvider(
    private val jellyfin: Jellyfin,
    private val prefs: AppPrefs,
    private val classifier: TransportClassifier,
    private val isEntitled: suspend () -> Boolean = { true },
) {
    // One mutex guards both sessions and reset. A connect runs while holding it, so reset waits
    // for any in-flight connect. The mutex is not reentrant, so connect code must never call
    // session().
    private val mutex = Mutex()

    /** The primary session (full access), used whenever the transport is not remote. */
    @Volatile
    private var primarySession: JellyfinSession? = null

    /**
     * The lazily-created, cached scoped-remote-user session. Kept SEPARATE from
     * [primarySession] so the full-access token is never used for remote access.
     */
    @Volatile
    private var scopedSession: JellyfinSession? = null

    /**
     * Emits each time [reset] drops the cached sessions, so anything holding one
     * can drop it and rebuild from a fresh [session] call.
     */
    private val _sessionsReset = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // There is no replay, so a subscriber that joins later never sees earlier resets. With one
    // buffer slot, a second reset before a slow subscriber collects the first makes tryEmit return
    // false.
    val sessionsReset: SharedFlow<Unit> = _sessionsReset.asSharedFlow()

    /** Returns the scoped session when the transport is remote, the primary one otherwise. */
    suspend fun session(): JellyfinSession =
        if (classifier.classify() == Transport.REMOTE) scoped() else primary()

    // The fast path reads the volatile field without the lock. The recheck inside the lock makes
    // concurrent first callers share one connect instead of each building a client.
    private suspend fun primary(): JellyfinSession {
        primarySession?.let { return it }
        return mutex.withLock {
            primarySession ?: connectPrimary().also { primarySession = it }
        }
    }

    private suspend fun scoped(): JellyfinSession {
        // Entitlement is checked BEFORE the cached fast path, so a scoped session
        // cached before a refund cannot serve even one more off-LAN session.
        if (!isEntitled()) {
            throw IllegalStateException(
                "Watch-from-anywhere is not unlocked on this account (it may have been refunded).",
            )
        }
        // A cached scoped session is returned without reconnecting, but only after the entitlement
        // check above has passed on this same call.
        scopedSession?.let { return it }
        return mutex.withLock {
            scopedSession ?: connectScoped().also { scopedSession = it }
        }
    }

    /**
     * Drop both cached clients so the next [session] re-establishes the connection.
     * Returns whether the reset signal was emitted on [sessionsReset].
     */
    suspend fun reset(): Boolean = mutex.withLock {
        primarySession = null
        scopedSession = null
        // The memos describe the just-invalidated principal; drop them so the next
        // session (possibly a different user) can't serve stale data.
        com.calrolia.tv.data.UserDataMemos.clear()
        // Announce AFTER the clients are dropped. Emitted even when no session had
        // been established.
        _sessionsReset.tryEmit(Unit)
    }

    private suspend fun connectPrimary(): JellyfinSession {
        val c = checkNotNull(prefs.connection()) { "No server connection is stored on this device. Run setup again to reconnect." }
        val client = jellyfin.createApi(baseUrl = c.serverUrl, accessToken = c.accessToken, deviceInfo = DeviceInfo(prefs.deviceId(), deviceName()))
        return JellyfinSession(api = client, userId = c.userId.toUUID())
    }

    private suspend fun connectScoped(): JellyfinSession {
        // Paired path: the ONLY credential this device may use is the scoped remote-user
        // token bound to the funnel host. There is deliberately NO fall-through to the
        // stored-credential path below.
        prefs.remoteAccess()?.let { remote ->
            val client = jellyfin.createApi(
                baseUrl = remote.funnelHostname.funnelUrl(),
                accessToken = remote.scopedToken,
                deviceInfo = DeviceInfo(prefs.deviceId(), deviceName()),
            )
            // A scopedUserId that does not parse as a UUID falls through to the live lookup
            // instead of failing.
            remote.scopedUserId?.let { id ->
                runCatching { id.toUUID() }.getOrNull()?.let { return JellyfinSession(api = client, userId = it) }
            }
            // Paired without a usable userId: resolve it live.
            val me = client.userApi.getCurrentUser().content
            return JellyfinSession(api = client, userId = me.id)
        }

        // Stored-connection path. The off-LAN session MUST use the scoped remote-user
        // token, NEVER the full-access stored token. Fail closed if no scoped user is
        // stored yet.
        val c = checkNotNull(prefs.connection()) { "Off-LAN session requested before setup stored a connection or a pairing was redeemed" }
        val cred = checkNotNull(prefs.scopedRemoteUser()) {
            "Off-LAN requires a provisioned scoped remote user or a redeemed pairing, but none is stored; refusing to serve remote with the full-access identity"
        }
        // The client starts without a token and gets one only after a scoped login succeeds. It
        // never carries the stored full-access token.
        val client = jellyfin.createApi(baseUrl = c.serverUrl, deviceInfo = DeviceInfo(prefs.deviceId(), deviceName()))
        val auth = authenticateScoped(client, cred.password)
            // The stored password was rejected: try to recover the current one from the
            // owner-gated credential store before giving up.
            ?: healStaleScopedCredential(client, c, cred)
            ?: error(
                "This device's saved watch-from-anywhere credential no longer works on your " +
                    "server, and the current one could not be recovered from it. Pair this " +
                    "device again to restore remote access.",
            )
        client.update(accessToken = auth.accessToken)
        return JellyfinSession(api = client, userId = checkNotNull(auth.user?.id) { "Scoped remote auth returned no user" })
    }

    /**
     * Authenticate [password] as the scoped `Calrolia Remote` user on [api]. Returns
     * the auth result, or null on a 401 (wrong password).
     * Every other failure propagates: transport down / server error is not evidence
     * the credential is stale.
     */
    private suspend fun authenticateScoped(api: ApiClient, password: String): AuthenticationResult? =
        try {
            api.userApi.authenticateUserByName(AuthenticateUserByName(username = "Calrolia Remote", pw = password)).content
        } catch (t: InvalidStatusException) {
            // Only a 401 counts as a stale password. Any other status is rethrown unchanged.
            if (t.status != 401) throw t
            null
        }

    /**
     * Recover the current scoped credential from the owner-gated credential store and,
     * only if it authenticates, persist it. null when nothing could be read or no
     * candidate authenticates, so [connectScoped] fails closed. Bounded: at most two
     * store reads (scoped and owner user) and at most two candidate logins.
     */
    private suspend fun healStaleScopedCredential(
        api: ApiClient,
        stored: StoredConnection,
        dead: ScopedRemoteCredential,
    ): AuthenticationResult? {
        // An id that does not parse is skipped. If both are skipped, there are no candidates and
        // the result is null.
        val scopedUserId = runCatching { dead.userId.toUUID() }.getOrNull()
        val ownerUserId = runCatching { stored.userId.toUUID() }.getOrNull()
        // Full-access client: the only one that can read the owner-gated store.
        val ownerClient = jellyfin.createApi(baseUrl = stored.serverUrl, accessToken = stored.accessToken, deviceInfo = DeviceInfo(prefs.deviceId(), deviceName()))
        // A failed or empty store read drops that bucket. distinct() stops the same password
        // stored under both users from costing two logins.
        val candidates = listOfNotNull(scopedUserId, ownerUserId).mapNotNull { bucket ->
            runCatching { ScopedCredentialStore.read(ownerClient, bucket) }.getOrNull()
        }
            .distinct()
            .filter { it != dead.password } // skip the password that just got a 401
        // This stops at the first candidate that authenticates and saves it under the original
        // scoped userId. A non-401 failure here propagates rather than moving on to the next
        // candidate.
        return candidates.firstNotNullOfOrNull { candidate ->
            authenticateScoped(api, candidate)?.also { prefs.saveScopedRemoteUser(dead.userId, candidate) }
        }
    }

    private fun String.funnelUrl(): String =
        if (startsWith("http://") || startsWith("https://")) trimEnd('/') else "https://${trimEnd('/')}"
}
