package com.calrolia.tv.setup

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.LibraryScopeRepository
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.data.ioDispatcher
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.extensions.quickConnectApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.AuthenticateUserByName
import org.jellyfin.sdk.model.api.AuthenticationResult
import org.jellyfin.sdk.model.api.QuickConnectDto

/**
 * Orchestrates the server setup flow: discover → select → sign in (Quick Connect or password).
 *
 * Flow: [discoverServers] → [selectServer] → ([quickConnectEnabled] → [startQuickConnect]
 * → poll [isQuickConnectApproved] → [completeQuickConnect]) OR [signInWithPassword]. On
 * success the connection is persisted.
 */
class SetupController(
    private val jellyfin: Jellyfin,
    private val prefs: AppPrefs,
    private val libraryScope: LibraryScopeRepository,
    private val io: CoroutineDispatcher = ioDispatcher,
) {
    /**
     * Set only by selectServer, together with pendingBaseUrl. Each call replaces both.
     */
    private var pending: ApiClient? = null
    private var pendingBaseUrl: String? = null

    /** Local server scan bounded by a 6s timeout. Runs on the caller's dispatcher, not [io]. */
    suspend fun discoverServers(): List<DiscoveredServer> =
        withTimeoutOrNull(6_000) { probeLocalServers(timeoutMs = 5_000, maxServers = 15) }
            .orEmpty()
            .map { DiscoveredServer(name = it.name, address = it.address) }

    /** Build an (unauthenticated) client for the chosen/typed server. */
    suspend fun selectServer(baseUrl: String) {
        // Kept separately because persist stores the URL the user chose, not one read back from
        // the client.
        pendingBaseUrl = baseUrl
        pending = jellyfin.createApi(baseUrl = baseUrl, deviceInfo = deviceInfo())
    }

    // ---- Quick Connect ----

    suspend fun quickConnectEnabled(): Boolean = withContext(io) {
        // No selected server, or a null answer from the server, both count as disabled.
        pending?.quickConnectApi?.getQuickConnectEnabled()?.content ?: false
    }

    /**
     * The code is shown for approval on another device. The secret is what isQuickConnectApproved
     * and completeQuickConnect take.
     */
    internal suspend fun startQuickConnect(): QuickConnectHandshake = withContext(io) {
        val api = requireNotNull(pending) { "selectServer() must be called first" }
        val result = api.quickConnectApi.initiateQuickConnect().content
        QuickConnectHandshake(code = result.code, secret = result.secret)
    }

    /** True once [secret] has been approved. */
    suspend fun isQuickConnectApproved(secret: String): Boolean = withContext(io) {
        // Polling before selectServer reports "not approved" instead of throwing.
        val api = pending ?: return@withContext false
        api.quickConnectApi.getQuickConnectState(secret).content.authenticated
    }

    suspend fun completeQuickConnect(secret: String) = withContext(io) {
        // Throws IllegalArgumentException if selectServer was never called.
        val api = requireNotNull(pending)
        val auth = api.userApi.authenticateWithQuickConnect(QuickConnectDto(secret = secret)).content
        persist(requireNotNull(pendingBaseUrl), auth)
    }

    // ---- Username / password ----

    suspend fun signInWithPassword(username: String, password: String) = withContext(io) {
        val api = requireNotNull(pending) { "selectServer() must be called first" }
        val auth = api.userApi.authenticateUserByName(
            AuthenticateUserByName(username = username, pw = password),
        ).content
        persist(requireNotNull(pendingBaseUrl), auth)
    }

    suspend fun isSetupComplete(): Boolean = prefs.isSetupComplete()

    /** True once setup has finished or remote access has been saved. */
    suspend fun hasUsableConnection(): Boolean = prefs.isSetupComplete() || prefs.remoteAccess() != null

    /** Clears the saved setup. */
    suspend fun clearSetup() = prefs.clearSetup()

    // ---- Library access scoping ----

    /** The saved connection to the home server. */
    suspend fun connection() = prefs.connection()

    /** Persists the chosen library access. */
    suspend fun saveReachableLibraries(ids: Set<String>) {
        pushScopedRemoteUser(ids) // throws before anything is persisted if the remote user can't be updated
        prefs.saveReachableLibraries(ids)
    }

    /** Changes library visibility, keeping any scoped remote user aligned. */
    suspend fun updateReachableLibraries(ids: Set<String>) {
        // If pushScopedRemoteUser throws, the new ids are never written.
        pushScopedRemoteUser(ids)
        prefs.saveReachableLibraries(ids)
    }

    /** Shares the library set with the scoped Remote user on the home server. Only an admin session may do this. */
    private suspend fun pushScopedRemoteUser(ids: Set<String>) {
        // Only an admin session can update the scoped remote user. A non-admin with no such user
        // saved locally or on the server skips this step, so library choices are still saved.
        if (libraryScope.isCurrentUserAdmin()) {
            // The returned user id and credential are saved before the library set, so a later
            // save failure can leave them out of step.
            libraryScope.ensureScopedRemoteUser(ids).let { prefs.saveScopedRemoteUser(it.userId, it.credential) }
        } else if (prefs.scopedRemoteUser() != null || libraryScope.scopedRemoteUserExists()) {
            // Throwing here stops the caller before prefs.saveReachableLibraries, so the saved set
            // stays as it was.
            error("A scoped remote user exists, but this Jellyfin sign-in is not an administrator, so its library access cannot be changed")
        }
    }

    /** The saved reachable library ids. */
    suspend fun reachableLibraries(): Set<String>? = prefs.reachableLibraries()

    /** Whether the signed-in user is a server administrator. */
    suspend fun isCurrentUserAdmin(): Boolean = libraryScope.isCurrentUserAdmin()

    // ---- Remote access ----

    /** Persists the Funnel [funnelHostname] and the scoped bearer [scopedToken]. */
    suspend fun saveRemoteAccess(
        funnelHostname: String,
        scopedToken: String,
        scopedUserId: String?,
    ) = prefs.saveRemoteAccess(funnelHostname, scopedToken, scopedUserId)

    /** Whether the user has turned remote access off. */
    suspend fun remoteTurnedOff(): Boolean = prefs.remoteTurnedOff()

    /** Records whether the user has turned remote access off. */
    suspend fun saveRemoteTurnedOff(off: Boolean) = prefs.saveRemoteTurnedOff(off)

    private suspend fun persist(baseUrl: String, auth: AuthenticationResult) {
        // Both checks run before saveConnection, so a result without a token or user saves
        // nothing.
        val token = checkNotNull(auth.accessToken) { "Jellyfin returned no access token" }
        val userId = checkNotNull(auth.user?.id) { "Jellyfin returned no user" }
        // serverId is passed through as returned and may be null.
        prefs.saveConnection(
            baseUrl = baseUrl,
            accessToken = token,
            userId = userId.toString(),
            serverId = auth.serverId,
        )
    }

    private suspend fun deviceInfo(): DeviceInfo = DeviceInfo(
        id = prefs.deviceId(),
        name = deviceName(),
    )
}
