package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.ScopedCredentialStore
import com.calrolia.tv.data.ScopedRemoteCredential
import com.calrolia.tv.data.StoredConnection
import com.calrolia.tv.data.Transport
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.source.RemoteNotUnlockedException
import com.calrolia.tv.source.funnelBaseUrl
import com.calrolia.tv.source.resetPerIdentity
import com.calrolia.tv.source.scopedAuthDeviceId
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.exception.ApiClientException
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.AuthenticateUserByName
import org.jellyfin.sdk.model.api.AuthenticationResult
import org.jellyfin.sdk.model.api.UserDto
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Serves a cached, lazily-built [JellyfinSession] for the stored connection, or a scoped off-LAN
 * session from [connectScoped] while the device is on a remote transport.
 */
class JellyfinClientProvider(
    private val jellyfin: Jellyfin,
    private val prefs: AppPrefs,
    private val classifier: TransportClassifier,
    /** The off-LAN entitlement gate, checked on every off-LAN request. */
    private val isEntitled: suspend () -> Boolean = { true },
    /**
     * Called after an off-LAN request fails authentication. Returns `true` when the access was
     * restored and the request should be retried with the fresh credential, `false` otherwise.
     * The default never heals.
     */
    private val healScopedAccess: suspend () -> Boolean = { false },
    /**
     * Called after the paired funnel address does not answer. Returns `true` when a moved address
     * was verified and stored and the request should be retried there. The default never moves.
     */
    private val refreshFunnelAddress: suspend () -> Boolean = { false },
) {
    // A single lock covers both lazy builds and reset. Because reset waits for any build in
    // progress, it never clears a half-built session.
    private val mutex = Mutex()

    /** Full-access session used on the LAN. */
    @Volatile
    private var primarySession: JellyfinSession? = null

    /** The scoped Jellyfin identity for off-LAN. Kept apart from [primarySession] so the off-LAN
     *  path never serves from, and never falls back to, the full-access identity: it has its own
     *  cache and its own acquisition, and a failure is an error. Null until the first off-LAN
     *  request. */
    @Volatile
    private var scopedSession: JellyfinSession? = null

    // The buffer of one lets tryEmit in reset succeed without suspending while a collector is
    // busy. If that slot is still full, tryEmit returns false, and reset returns that false.
    private val _sessionsReset = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Fires after [reset] drops the cached sessions. */
    val sessionsReset: SharedFlow<Unit> = _sessionsReset.asSharedFlow()

    /** Returns a session for the current transport; throws [NoStoredConnectionException] when
     *  no connection is stored and [RemoteNotUnlockedException] when off-LAN and not entitled. */
    suspend fun session(): JellyfinSession =
        if (classifier.classify() == Transport.REMOTE) scoped() else primary()

    private suspend fun primary(): JellyfinSession {
        // This is a lock-free fast path over the @Volatile field. The second check inside withLock
        // keeps concurrent first callers from building twice.
        primarySession?.let { return it }
        return mutex.withLock {
            // If connectPrimary throws, nothing is cached, so the next call tries again.
            primarySession ?: connectPrimary().also { primarySession = it }
        }
    }

    private suspend fun scoped(): JellyfinSession {
        // Off-LAN entitlement gate, fail-closed: never build or return an off-LAN session while
        // unentitled, regardless of any cached or stored credential.
        if (!isEntitled()) throw RemoteNotUnlockedException()
        // The entitlement check runs before the cache lookup, so a cached scopedSession is not
        // served once entitlement lapses.
        scopedSession?.let { return it }
        return mutex.withLock {
            // A failed connectScoped leaves scopedSession null, so each off-LAN request retries
            // the acquisition.
            scopedSession ?: connectScoped().also { scopedSession = it }
        }
    }

    /** Library ids recorded as reachable, read from [AppPrefs]. */
    internal suspend fun reachableLibraryIds(): Set<String> = prefs.reachableLibraries()

    /**
     * An API client for [purpose] against the stored server, with no access token. Its device id
     * is derived from this device's id per purpose ([scopedAuthDeviceId]), so it differs from the
     * device's own session.
     */
    suspend fun scopedAuthApi(purpose: String): ApiClient {
        val connection =
            prefs.connection()
                ?: throw IllegalStateException(
                    "No server connection is stored on this device, so no scoped token can be minted.",
                )
        // The same purpose always yields the same derived id for this device.
        val deviceId = scopedAuthDeviceId(prefs.deviceId(), purpose)
        return jellyfin.createApi(
            baseUrl = connection.serverUrl,
            deviceInfo = DeviceInfo(id = deviceId, name = deviceName()),
        )
    }

    /**
     * Checks a scoped token against the current-user endpoint: a `401` means the token is dead,
     * any other error status propagates.
     *
     * [baseUrl] defaults to the stored server.
     */
    suspend fun scopedTokenWorks(
        scopedToken: String,
        baseUrl: String? = null,
    ): Boolean {
        // An explicit baseUrl bypasses the stored connection, so this check works before any
        // connection is stored.
        val serverUrl =
            baseUrl
                ?: prefs.connection()?.serverUrl
                ?: throw IllegalStateException(
                    "No server connection is stored on this device, so no scoped token can be checked.",
                )
        // This uses the device's own id, not a per-purpose id from scopedAuthDeviceId.
        val deviceId = prefs.deviceId()
        val api =
            jellyfin.createApi(
                baseUrl = serverUrl,
                accessToken = scopedToken,
                deviceInfo = DeviceInfo(id = deviceId, name = deviceName()),
            )
        return try {
            api.userApi.getCurrentUser()
            true
        } catch (t: InvalidStatusException) {
            // Only 401 counts as dead. Other statuses and non-status failures propagate instead of
            // reading as false.
            if (t.status == 401) false else throw t
        }
    }

    /** Drops the cached sessions and per-identity state; the next [session] call lazily rebuilds
     * from whatever [AppPrefs] currently holds. Emits [sessionsReset]. Runs under the same [mutex]
     * the lazy acquisitions use. */
    suspend fun reset(): Boolean =
        mutex.withLock {
            primarySession = null
            scopedSession = null
            resetPerIdentity()
            // tryEmit is not a suspension point, so this is safe under the mutex.
            _sessionsReset.tryEmit(Unit)
        }

    private suspend fun connectPrimary(): JellyfinSession {
        val connection =
            prefs.connection()
                ?: throw NoStoredConnectionException(
                    "No server connection is stored on this device. Run setup again to reconnect.",
                )
        val api =
            jellyfin.createApi(
                baseUrl = connection.serverUrl,
                accessToken = connection.accessToken,
                deviceInfo = DeviceInfo(id = prefs.deviceId(), name = deviceName()),
            )
        return JellyfinSession(api, connection.userId.toUUID())
    }

    /**
     * The session for the **off-LAN** path. A redeemed pairing is used first, with its scoped token
     * against the funnel address. Otherwise the stored scoped remote user is authenticated by name
     * against the stored server, so the access token carries that scoped identity. A missing
     * connection or credential throws, so an off-LAN request never falls back to the full-access
     * identity.
     *
     * [healed] bounds the recovery (a 401 heal, or a moved funnel address refreshed) to a single
     * retry ([connectScoped] → heal → `connectScoped(healed = true)`): a second failure gives up
     * instead of looping.
     */
    private suspend fun connectScoped(healed: Boolean = false): JellyfinSession {
        // Redeemed pairing: present its scoped token to the funnel address.
        prefs.remoteAccess()?.let { remote ->
            val api =
                jellyfin.createApi(
                    baseUrl = funnelBaseUrl(remote.funnelHostname),
                    accessToken = remote.scopedToken,
                    // Same persisted device id as the full-access identity.
                    deviceInfo = DeviceInfo(id = prefs.deviceId(), name = deviceName()),
                )
            // A 401 means the scoped token is no longer accepted; it surfaces as a
            // [ScopedTokenRevokedException] unless a single heal succeeds.
            val user: UserDto
            try {
                // healScopedAccess and the recursive connectScoped run while scoped() holds mutex.
                // Mutex is not reentrant, so the heal must not call reset or session, or it waits
                // forever.
                user = api.userApi.getCurrentUser().content
            } catch (t: InvalidStatusException) {
                if (t.status == 401) {
                    // Single bounded heal: retry once with the healed credential; a second
                    // consecutive 401 gives up (per [healed]).
                    if (!healed && healScopedAccess()) return connectScoped(healed = true)
                    throw ScopedTokenRevokedException(
                        "Watch-from-anywhere access for this device was reset on the computer " +
                            "at home. Ask for a new pairing code and pair this device again.",
                    )
                }
                // Only a 401 is healed. Every other status propagates unchanged.
                throw t
            } catch (t: ApiClientException) {
                // No status came back (unreachable, timed out, TLS, unreadable): the address may
                // have moved. One refresh from the account's paired row, bounded by [healed].
                if (!healed && refreshFunnelAddress()) return connectScoped(healed = true)
                throw t
            }
            // The user id comes from the server's answer for this token, not from anything stored.
            return JellyfinSession(api, user.id)
        }

        // No redeemed pairing: authenticate as the provisioned scoped user against the stored
        // server. Missing either piece is an error, never a switch to the full-access identity.
        val stored =
            prefs.connection()
                ?: throw NoStoredConnectionException(
                    "Off-LAN session requested before setup stored a connection or a pairing was redeemed",
                )
        // The connection is checked first, so a device with neither piece reports the missing
        // connection.
        val cred =
            prefs.scopedRemoteUser()
                ?: throw NoStoredConnectionException(
                    "Off-LAN requires a provisioned scoped remote user or a redeemed pairing, but none is " +
                        "stored; refusing to serve remote with the full-access identity",
                )
        val deviceId = prefs.deviceId()
        val deviceInfo = DeviceInfo(id = deviceId, name = deviceName())

        // This client has no access token at first because authenticateUserByName needs none. The
        // scoped token is added at the update below.
        val legacyApi =
            jellyfin.createApi(
                baseUrl = stored.serverUrl,
                deviceInfo = deviceInfo,
            )

        // Authenticate as the scoped user. A 401 here means the scoped user's stored password no
        // longer authenticates.
        val auth =
            authenticateScoped(legacyApi, cred.password)
                // Try to recover the current password before giving up.
                ?: healStaleScopedCredential(legacyApi, stored, cred)
                ?: throw IllegalStateException(
                    "This device's saved watch-from-anywhere credential no longer works on your " +
                        "server, and the current one could not be recovered from it. Pair this " +
                        "device again to restore Watch from anywhere.",
                )
        // This mutates legacyApi in place, so the session built from it carries the scoped
        // identity's token.
        legacyApi.update(accessToken = auth.accessToken)
        return JellyfinSession(legacyApi, auth.user?.id ?: error("Scoped remote auth returned no user"))
    }

    /** Runs the scoped `authenticateUserByName` for [password], returning the result on success,
     * or `null` on a bad-credential `401`. Any other server status propagates. */
    private suspend fun authenticateScoped(
        api: ApiClient,
        password: String,
    ): AuthenticationResult? =
        try {
            api.userApi
                .authenticateUserByName(
                    AuthenticateUserByName(username = "Calrolia Remote", pw = password),
                ).content
        } catch (t: InvalidStatusException) {
            // Returning null instead of throwing lets the elvis chain in connectScoped fall
            // through to the heal.
            if (t.status == 401) null else throw t
        }

    /** Reads candidate passwords from [ScopedCredentialStore] with the owner's token, under the
     * scoped user's and the owner's ids, and tries each one other than the [dead] password. The
     * first that authenticates is persisted and its authentication returned; `null` when none
     * works. */
    private suspend fun healStaleScopedCredential(
        api: ApiClient,
        stored: StoredConnection,
        dead: ScopedRemoteCredential,
    ): AuthenticationResult? {
        // A malformed id becomes null, and listOfNotNull then drops that bucket instead of
        // aborting the heal.
        val scopedUserId = runCatching { dead.userId.toUUID() }.getOrNull()
        val ownerUserId = runCatching { stored.userId.toUUID() }.getOrNull()
        val ownerApi =
            jellyfin.createApi(
                baseUrl = stored.serverUrl,
                accessToken = stored.accessToken,
                deviceInfo = DeviceInfo(id = prefs.deviceId(), name = deviceName()),
            )
        // A bucket whose read fails is skipped without ending the heal. distinct stops a password
        // stored under both ids from being tried twice. For example, reads giving p1 and p1 lead
        // to one attempt, and none if p1 is the dead password.
        val candidates =
            listOfNotNull(scopedUserId, ownerUserId)
                .mapNotNull { bucket -> runCatching { ScopedCredentialStore.read(ownerApi, bucket) }.getOrNull() }
                .distinct()
                .filter { it != dead.password }
        for (candidate in candidates) {
            // A 401 moves on to the next candidate. Any other status from authenticateScoped ends
            // the heal and propagates.
            val auth = authenticateScoped(api, candidate) ?: continue
            // Persist the recovered password under the same user id.
            prefs.saveScopedRemoteUser(dead.userId, candidate)
            return auth
        }
        return null
    }
}
