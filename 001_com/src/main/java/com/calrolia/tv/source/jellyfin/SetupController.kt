/*
 * Sets up a Jellyfin connection: it picks a server, signs in by Quick Connect or password, and
 * stores the resulting session along with remote-access and library-scope settings in AppPrefs.
 * selectServer must succeed first, because it fills the pending client and base URL that the Quick
 * Connect and sign-in methods read. A successful sign-in passes through persist into
 * persistSession. That saves the connection, forgets the old server's state when the URL changes,
 * resets cached sessions, and then records the server's public identity. Most other members pass
 * straight through to AppPrefs or LibraryScopeRepository.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.StoredConnection
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.server.ServerIdentity
import com.calrolia.tv.setup.sameServerUrl
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.QuickConnectHandshake
import com.calrolia.tv.source.RemoteAccessVerifier
import com.calrolia.tv.source.funnelBaseUrl
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.extensions.quickConnectApi
import org.jellyfin.sdk.api.client.extensions.systemApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.AuthenticateUserByName
import org.jellyfin.sdk.model.api.AuthenticationResult
import org.jellyfin.sdk.model.api.QuickConnectDto

class SetupController(
    private val jellyfin: Jellyfin,
    private val prefs: AppPrefs,
    private val libraryScope: LibraryScopeRepository,
    private val io: CoroutineDispatcher = ioDispatcher,
    /** Drops the cached sessions, so the next read rebuilds from a newly saved connection. */
    private val resetSessions: suspend () -> Unit = {},
) : RemoteAccessVerifier {

    // Only selectServer sets these two, and always together. Until then they are null:
    // quickConnectEnabled and isQuickConnectApproved report false, and the other sign-in calls
    // throw.
    private var pending: ApiClient? = null
    private var pendingBaseUrl: String? = null

    // When the 7.5 s timeout hits, withTimeoutOrNull returns null and orEmpty turns that into an
    // empty list. Servers already collected before the timeout are dropped too.
    suspend fun discoverServers(): List<DiscoveredServer> =
        withTimeoutOrNull(7_500) { jellyfin.discovery.discoverLocalServers().toList() }
            .orEmpty().map { DiscoveredServer(it.name, it.address) }

    /**
     * Takes [baseUrl] only once something there answers as a server: its unauthenticated identity
     * is read within [IDENTITY_TIMEOUT_MS], else this throws and the previous selection stays.
     */
    suspend fun selectServer(baseUrl: String) {
        val api = jellyfin.createApi(baseUrl = baseUrl, deviceInfo = deviceInfo())
        withContext(io) {
            // getPublicSystemInfo needs no token. Only a timeout yields null and becomes the
            // SocketTimeoutException; any other error from the call is thrown as is.
            withTimeoutOrNull(IDENTITY_TIMEOUT_MS) { api.systemApi.getPublicSystemInfo() }
        } ?: throw SocketTimeoutException("Nothing answered at $baseUrl within $IDENTITY_TIMEOUT_MS ms")
        // Both fields are assigned only after the probe answers, so a failed probe leaves the
        // previous URL and client still matched to each other.
        pendingBaseUrl = baseUrl
        pending = api
    }

    suspend fun quickConnectEnabled(): Boolean = withContext(io) {
        pending?.quickConnectApi?.getQuickConnectEnabled()?.content ?: false
    }

    // The returned secret is the value that isQuickConnectApproved and completeQuickConnect take
    // later.
    suspend fun startQuickConnect(): QuickConnectHandshake = withContext(io) {
        val result = requireNotNull(pending) { "selectServer() must be called first" }
            .quickConnectApi.initiateQuickConnect().content
        QuickConnectHandshake(code = result.code, secret = result.secret)
    }

    // Returns false both when no server is selected and when the server has not yet marked the
    // secret as authenticated.
    suspend fun isQuickConnectApproved(secret: String): Boolean = withContext(io) {
        pending?.quickConnectApi?.getQuickConnectState(secret)?.content?.authenticated ?: false
    }

    // Exchanges the approved secret for an AuthenticationResult and saves it against the pending
    // base URL. It throws IllegalArgumentException if selectServer never succeeded.
    suspend fun completeQuickConnect(secret: String) = withContext(io) {
        val response = requireNotNull(pending).userApi
            .authenticateWithQuickConnect(QuickConnectDto(secret)).content
        persist(requireNotNull(pendingBaseUrl), response)
    }

    suspend fun signInWithPassword(username: String, password: String) = withContext(io) {
        val response = requireNotNull(pending) { "selectServer() must be called first" }
            .userApi.authenticateUserByName(AuthenticateUserByName(username = username, pw = password))
            .content
        persist(requireNotNull(pendingBaseUrl), response)
    }

    // Saves a session obtained elsewhere, with no authentication call. The server identity is
    // recorded only if baseUrl matches the pending server.
    suspend fun adoptSession(baseUrl: String, accessToken: String, userId: String, serverId: String?) =
        withContext(io) { persistSession(baseUrl, accessToken, userId, serverId) }

    suspend fun isSetupComplete(): Boolean = prefs.isSetupComplete()
    // A connection counts as usable if either a local connection or remote access details are
    // stored.
    suspend fun hasUsableConnection(): Boolean = prefs.connection() != null || prefs.remoteAccess() != null
    suspend fun rememberedMemberId(): String? = prefs.rememberedMemberId()
    suspend fun clearSetup() = prefs.clearSetup()

    suspend fun connection(): StoredConnection? = prefs.connection()

    suspend fun jellyfinServerId(): String? = prefs.serverId()

    // The push runs first, so if it throws, the new library ids are not saved.
    suspend fun saveReachableLibraries(ids: Set<String>) {
        pushScopedRemoteUser(ids); prefs.saveReachableLibraries(ids)
    }

    suspend fun updateReachableLibraries(ids: Set<String>) {
        pushScopedRemoteUser(ids)
        prefs.saveReachableLibraries(ids)
    }

    // Only an administrator sign-in may change the scoped remote user's library access.
    private suspend fun pushScopedRemoteUser(ids: Set<String>) {
        if (libraryScope.isCurrentUserAdmin()) {
            val user = libraryScope.ensureScopedRemoteUser(ids)
            prefs.saveScopedRemoteUser(user.userId, user.credential)
        } else {
            // A non-administrator may continue only when no scoped remote user is stored locally
            // or exists on the server. Otherwise check throws IllegalStateException and the
            // caller's save is skipped.
            check(prefs.scopedRemoteUser() == null && !libraryScope.scopedRemoteUserExists()) {
                "A scoped remote user exists, but this Jellyfin sign-in is not an administrator, so its library access cannot be changed"
            }
        }
    }

    suspend fun reachableLibraries(): Set<String> = prefs.reachableLibraries()

    suspend fun isCurrentUserAdmin(): Boolean = libraryScope.isCurrentUserAdmin()

    suspend fun awayIdentityExists(): Boolean = libraryScope.scopedRemoteUserExists()

    suspend fun saveRemoteAccess(funnelHostname: String, scopedToken: String, scopedUserId: String?) =
        prefs.saveRemoteAccess(funnelHostname, scopedToken, scopedUserId)

    // Delegates to saveVerifiedRemoteAccess with the same arguments.
    override suspend fun verifyAndSaveRemoteAccess(
        funnelHostname: String,
        remoteToken: String,
        remoteUserId: String?,
    ): Boolean = saveVerifiedRemoteAccess(funnelHostname, remoteToken, remoteUserId)

    // Probes the funnel URL with the scoped token. Any failure of getCurrentUser, whether network
    // or authorization, counts as unreachable, and remote access is saved only on success.
    suspend fun saveVerifiedRemoteAccess(funnelHostname: String, scopedToken: String, scopedUserId: String?): Boolean =
        withContext(io) {
            val probe = jellyfin.createApi(
                baseUrl = funnelBaseUrl(funnelHostname),
                accessToken = scopedToken,
                deviceInfo = deviceInfo(),
            )
            val reachable = runCatching { probe.userApi.getCurrentUser() }.isSuccess
            if (reachable) prefs.saveRemoteAccess(funnelHostname, scopedToken, scopedUserId)
            reachable
        }

    suspend fun reportedScopedToken(): String? = prefs.reportedScopedToken()
    suspend fun saveReportedScopedToken(token: String) = prefs.saveReportedScopedToken(token)

    suspend fun remoteTurnedOff(): Boolean = prefs.remoteTurnedOff()
    suspend fun saveRemoteTurnedOff(off: Boolean) = prefs.saveRemoteTurnedOff(off)
    suspend fun remoteControlAllowed(): Boolean = prefs.remoteControlAllowed()
    suspend fun saveRemoteControlAllowed(allowed: Boolean) = prefs.saveRemoteControlAllowed(allowed)

    suspend fun remoteDesiredSeenAt(): String? = prefs.remoteDesiredSeenAt()
    suspend fun saveRemoteDesiredSeenAt(stamp: String?) = prefs.saveRemoteDesiredSeenAt(stamp)

    suspend fun hubYield(): String? = prefs.hubYield()
    suspend fun saveHubYield(value: String?) = prefs.saveHubYield(value)

    suspend fun pendingFunnelPorts(): Set<Int> = prefs.pendingFunnelPorts()
    suspend fun savePendingFunnelPorts(ports: Set<Int>) = prefs.savePendingFunnelPorts(ports)

    // Throws IllegalStateException when the result has no token or no user, before anything is
    // saved.
    private suspend fun persist(baseUrl: String, result: AuthenticationResult) {
        persistSession(
            baseUrl = baseUrl,
            accessToken = checkNotNull(result.accessToken) { "Jellyfin returned no access token" },
            userId = checkNotNull(result.user?.id?.toString()) { "Jellyfin returned no user" },
            serverId = result.serverId,
        )
    }

    private suspend fun persistSession(baseUrl: String, accessToken: String, userId: String, serverId: String?) {
        val previousServer = prefs.connection()?.serverUrl
        prefs.saveConnection(baseUrl, accessToken, userId, serverId)
        if (previousServer != null && !sameServerUrl(previousServer, baseUrl)) prefs.forgetPreviousServerState()
        resetSessions() // after the save, so the next session is the new sign-in's
        rememberServerIdentity(baseUrl)
    }

    private suspend fun rememberServerIdentity(baseUrl: String) {
        // Runs only when the pending client belongs to baseUrl. For instance, adoptSession for a
        // different URL returns here without saving an identity.
        val api = pending ?: return
        if (!sameServerUrl(pendingBaseUrl ?: return, baseUrl)) return
        // Failures while fetching or saving the identity are swallowed, so they cannot fail a
        // sign-in whose connection is already saved.
        val info = withContext(io) {
            runCatching { api.systemApi.getPublicSystemInfo().content }.getOrNull()
        } ?: return
        val identity = ServerIdentity(info.productName, info.serverName, info.version)
        // An empty identity is not stored.
        if (identity.isEmpty) return
        runCatching { prefs.saveServerIdentity(identity) }
    }

    // The device id is read from prefs on every call, so every client built here uses the stored
    // id.
    private suspend fun deviceInfo() = DeviceInfo(id = prefs.deviceId(), name = deviceName())
}
