package com.calrolia.tv.source

/**
 * Backend-specific setup client: discover / choose a server / Quick Connect or a classic
 * password sign-in → a session.
 *
 * Modeled as one wizard service that owns the multi-step choreography (probe → choose/add server → sign in)
 * because backend identity has to be established up front (see [BackendKind]).
 *
 * [signInErrorMessage] turns any raw throwable from signing in into a UI sentence.
 */
interface SetupFlow {
    /** Which source this flow sets up. */
    val backendKind: BackendKind
    /** Human-facing backend name for this flow's setup screens. */
    val displayName: String

    /**
     * Does the signed-in person own this server? Defaults to `false`.
     */
    suspend fun isServerOwner(): Boolean = false

    /**
     * Does this account have an away-from-home identity on the server? `null` when unknown,
     * which is the default.
     */
    suspend fun awayIdentityExists(): Boolean? = null

    /** This backend's Quick Connect *presence* — whether a flow wires the capability at all. */
    val supportsQuickConnect: Boolean

    /**
     * Whether the Quick Connect handshake leaves the home network. `false` by default.
     */
    val quickConnectLeavesHomeNetwork: Boolean
        get() = false

    /** Candidate servers on the local network. */
    suspend fun discoverServers(): List<DiscoveredServer>

    /**
     * Connect to a discovered server, or to a typed address given as [baseUrl].
     */
    suspend fun selectServer(baseUrl: String)

    /**
     * Servers offered by a signed-in account. Empty for a backend with no such source.
     */
    suspend fun accountServers(): List<DiscoveredServer> = emptyList()

    /**
     * Connect to one of [accountServers]. A flow with no account servers throws.
     */
    suspend fun useAccountServer(baseUrl: String): Unit =
        error("$displayName signs in at a server, so it has no account server list to choose from.")

    /** Does this server have Quick Connect enabled? */
    suspend fun quickConnectEnabled(): Boolean

    /** Async Quick Connect: start a handshake and get the short code to show on the TV. */
    suspend fun startQuickConnect(): QuickConnectHandshake

    /** Async Quick Connect: has the code been authorized yet? false while pending. */
    suspend fun isQuickConnectApproved(secret: String): Boolean

    /**
     * Async Quick Connect: exchange an authorized [secret] for a session.
     */
    suspend fun completeQuickConnect(secret: String)

    /**
     * Authenticate with a username + password against the configured server.
     */
    suspend fun signInWithPassword(username: String, password: String)

    /**
     * Turns a throwable produced while this flow signs a user in into a UI-facing message.
     */
    fun signInErrorMessage(t: Throwable): String
}
