package com.calrolia.tv.source

/**
 * The backend-specific half of first-run setup: how a user discovers and joins a server.
 */
interface SetupFlow {
    /** The backend this flow sets up. */
    val backendKind: BackendKind

    /** The backend's name as shown to the user. */
    val displayName: String

    /** Whether the signed-in user owns the server; `false` unless a backend overrides it. */
    suspend fun isServerOwner(): Boolean = false

    /**
     * Whether this backend has a Quick Connect flow at all. Unlike the members around it, it has
     * no default, so every backend must declare it. [quickConnectEnabled] is the separate
     * per-server check for the selected server.
     */
    val supportsQuickConnect: Boolean

    /** Whether Quick Connect leaves the server's own network to authorize; `false` by default. */
    val quickConnectLeavesHomeNetwork: Boolean get() = false

    /** Find reachable servers. */
    suspend fun discoverServers(): List<DiscoveredServer>

    /** Point this backend at the server at [baseUrl]. */
    suspend fun selectServer(baseUrl: String)

    /** The servers linked to the signed-in account; empty by default. */
    suspend fun accountServers(): List<DiscoveredServer> = emptyList()

    /**
     * Point authentication at one account-linked server.
     *
     * @throws IllegalStateException when the backend has no account server list to choose from.
     */
    suspend fun useAccountServer(baseUrl: String): Unit =
        error("$displayName signs in at a server, so it has no account server list to choose from.")

    /** Whether the selected server currently offers Quick Connect. */
    suspend fun quickConnectEnabled(): Boolean

    /** Start a Quick Connect attempt. */
    suspend fun startQuickConnect(): QuickConnectHandshake

    /** Poll a Quick Connect attempt. */
    suspend fun isQuickConnectApproved(secret: String): Boolean

    /** Redeem an approved Quick Connect attempt. */
    suspend fun completeQuickConnect(secret: String)

    /** Authenticate with [username] and [password]. */
    suspend fun signInWithPassword(username: String, password: String)

    /** Backend-specific message for a sign-in failure [t]. */
    fun signInErrorMessage(t: Throwable): String
}
