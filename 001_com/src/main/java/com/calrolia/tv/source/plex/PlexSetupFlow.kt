/*
 * Connects the app to a Plex server by one of three routes, and every route ends in verify, which
 * checks the address, and then persist. selectServer fills `selected`, which signInWithPassword
 * needs first. completeQuickConnect reads `selected` to decide between saving that address and
 * loading the account's server list. It also stores the plex.tv token that useAccountServer needs
 * later. Failures are raised as PlexSetupException carrying a fixed sentence, and
 * signInErrorMessage turns any throwable into one of those sentences.
 */
package com.calrolia.tv.source.plex

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.QuickConnectHandshake
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Plex's setup flow: linking through a plex.tv PIN (quick connect), choosing one of the
 * account's servers out of a list, or connecting directly by URL. [verify] checks
 * `/identity` answers at a candidate address before anything is saved.
 */
class PlexSetupFlow(
    private val prefs: AppPrefs,
    private val sessions: PlexMediaSessionProvider,
    private val plexTv: PlexTvClient = PlexTvClient(),
    private val probeFactory: (baseUrl: String, token: String?, clientId: String) -> PlexConnection =
        { baseUrl, token, clientId ->
            PlexConnection(baseUrl, token, clientId)
        },
    private val gdmProbe: (timeoutMs: Long, maxServers: Int) -> List<GdmServer> =
        { timeoutMs, maxServers -> probeGdmServers(timeoutMs, maxServers) },
) : SetupFlow {

    override val backendKind: BackendKind = BackendKind.PLEX

    override val displayName: String = "Plex"

    override val supportsQuickConnect: Boolean = true

    override val quickConnectLeavesHomeNetwork: Boolean = true

    // Normalized address from selectServer; null means none was chosen, which sends
    // completeQuickConnect down the server-list branch.
    private var selected: String? = null
    // Set by completeQuickConnect on both branches; useAccountServer refuses to run while it is
    // null.
    private var accountToken: String? = null
    // Servers from the last completeQuickConnect without a selection, at most one per
    // machineIdentifier.
    private var accountCandidates: List<AccountServer> = emptyList()

    override suspend fun isServerOwner(): Boolean = false

    override suspend fun discoverServers(): List<DiscoveredServer> =
        withContext(ioDispatcher) {
            // Outer bound on the whole GDM probe; a timeout reads as no servers found.
            val servers = withTimeoutOrNull(4_000L) { gdmProbe(GDM_WINDOW_MS, PlexDiscovery.MAX_SERVERS) }
                .orEmpty()
            servers.map { DiscoveredServer(name = it.name, address = it.baseUrl) }
        }

    override suspend fun selectServer(baseUrl: String) {
        val normalized = baseUrl.trim().trimEnd('/')
        selected = normalized.ifEmpty { null }
    }

    override suspend fun quickConnectEnabled(): Boolean = true

    override suspend fun startQuickConnect(): QuickConnectHandshake =
        withContext(ioDispatcher) {
            // The user types the PIN code, while the PIN id becomes the secret that later pinToken
            // calls poll with.
            val pin = plexTv.createPin(prefs.deviceId())
            QuickConnectHandshake(code = pin.code, secret = pin.id)
        }

    // Counts as approved once plex.tv hands back a token for the PIN.
    override suspend fun isQuickConnectApproved(secret: String): Boolean =
        withContext(ioDispatcher) { plexTv.pinToken(secret, prefs.deviceId()) != null }

    override suspend fun completeQuickConnect(secret: String) {
        withContext(ioDispatcher) {
            val clientId = prefs.deviceId()
            val account = plexTv.pinToken(secret, clientId)
                ?: throw PlexSetupException("That code hasn't been approved yet. Approve it, then try again.")
            // Stored before branching so a later useAccountServer can reuse it without another
            // pinToken call.
            accountToken = account
            val chosen = selected
            // With no address chosen, nothing is saved here; the caller must then show
            // accountServers and call useAccountServer.
            if (chosen == null) {
                // Resources that asAccountServer maps to null are dropped, and distinctBy keeps
                // the first entry for each machine.
                accountCandidates = plexTv.resources(account, clientId)
                    .mapNotNull { it.asAccountServer() }
                    .distinctBy { it.machineIdentifier }
                if (accountCandidates.isEmpty()) {
                    throw PlexSetupException(NO_ACCOUNT_SERVERS)
                }
                return@withContext
            }
            val verified = verify(chosen, account, clientId)
            persist(verified, account)
        }
    }

    override suspend fun accountServers(): List<DiscoveredServer> =
        accountCandidates.map { DiscoveredServer(name = it.name, address = it.urls.first()) }

    override suspend fun useAccountServer(baseUrl: String) {
        withContext(ioDispatcher) {
            val account = accountToken ?: throw PlexSetupException("Link this device with a code first.")
            val server = accountCandidates.firstOrNull { it.urls.first() == baseUrl }
                // Otherwise match a server that lists the address among its other connections.
                ?: accountCandidates.firstOrNull { baseUrl in it.urls }
                ?: throw PlexSetupException(NO_ACCOUNT_SERVERS)
            val clientId = prefs.deviceId()
            var verified: VerifiedServer? = null
            // Tries the server's URLs in listed order and keeps the first that verifies; each
            // failure is swallowed, so the caller only ever sees UNREACHABLE.
            for (url in server.urls) {
                val trial = runCatching { verify(url, account, clientId) }.getOrNull()
                if (trial != null) {
                    verified = trial
                    break
                }
            }
            verified?.let { persist(it, account) }
                ?: throw PlexSetupException(UNREACHABLE)
        }
    }

    override suspend fun signInWithPassword(username: String, password: String) {
        withContext(ioDispatcher) {
            val baseUrl = selected ?: throw PlexSetupException("Choose a server address first.")
            // The password field carries the token, and the username is unused; a blank entry
            // means a tokenless connection.
            val token = password.trim().ifEmpty { null }
            val server = verify(baseUrl, token = token, clientId = prefs.deviceId())
            persist(server, token = token)
        }
    }

    override fun signInErrorMessage(t: Throwable): String {
        // The user only sees one sentence, so the full trace goes to standard output.
        println("calrolia plex sign-in failure:\n" + t.stackTraceToString())
        // For example, a 403 PlexServerException gives TOKEN_REJECTED, a 502 gives SERVER_ERROR,
        // and a 404 or any other exception type gives UNREACHABLE.
        return when {
            t is PlexSetupException -> t.message ?: ""
            t is PlexServerException && (t.status == 401 || t.status == 403) -> TOKEN_REJECTED
            t is PlexServerException && t.status in 500..599 -> SERVER_ERROR
            else -> UNREACHABLE
        }
    }

    // Any exception thrown by call becomes UNREACHABLE, 401 or 403 becomes TOKEN_REJECTED, and any
    // other non-ok status becomes SERVER_ERROR for 500 to 599 and UNREACHABLE for the rest.
    private fun verify(baseUrl: String, token: String?, clientId: String): VerifiedServer {
        val client = probeFactory(baseUrl, token, clientId)
        val answer = runCatching { client.call("/identity") }.getOrElse {
            throw PlexSetupException(UNREACHABLE)
        }
        if (answer.status == 401 || answer.status == 403) {
            // Either refusal means the server did not accept the token.
            throw PlexSetupException(TOKEN_REJECTED)
        }
        if (!answer.ok) {
            val message = if (answer.status in 500..599) SERVER_ERROR else UNREACHABLE
            throw PlexSetupException(message)
        }
        // An ok answer that fails to decode, or that has no machineIdentifier, is treated as a
        // non-Plex server.
        val identity = runCatching { client.decode(answer.body).mediaContainer }.getOrNull()
        val machineId = identity?.machineIdentifier
            ?: throw PlexSetupException(NOT_PLEX)
        // Trailing slashes are dropped, so the saved URL has the same form as one from
        // selectServer.
        return VerifiedServer(baseUrl = baseUrl.trimEnd('/'), machineIdentifier = machineId)
    }

    private suspend fun persist(server: VerifiedServer, token: String?) {
        // A tokenless server is saved with an empty access token and "plex-local" as the
        // account identifier.
        prefs.saveConnection(
            serverUrl = server.baseUrl,
            accessToken = token.orEmpty(),
            userId = if (token.isNullOrEmpty()) TOKENLESS_ACCOUNT else server.machineIdentifier,
            serverId = server.machineIdentifier,
            backendKind = BackendKind.PLEX,
        )
        // Runs only after saveConnection has returned.
        sessions.reset()
    }

    // Result of a successful /identity check; the base URL has no trailing slash.
    private data class VerifiedServer(val baseUrl: String, val machineIdentifier: String)

    private companion object {
        /**
         * Stored as userId when the token is null or empty, while a tokened connection uses the
         * machine identifier as its userId.
         */
        const val TOKENLESS_ACCOUNT = "plex-local"

        // How long the GDM probe listens for answers.
        const val GDM_WINDOW_MS = 2_500L

        // Sentences the setup screen shows as they are.
        const val NO_ACCOUNT_SERVERS: String =
            "Couldn't reach any of your Plex servers on this network. Make sure one is on, then try again."
        const val TOKEN_REJECTED: String =
            "Your server didn't accept that sign in. Check the token, or link this device again."
        const val SERVER_ERROR: String =
            "Your server had a problem answering. It may still be starting up - try again in a moment."
        const val UNREACHABLE: String =
            "Couldn't reach your server, so nothing was checked. Make sure it's on, then try again."
        const val NOT_PLEX: String =
            "Something answered at that address, but it isn't a Plex server."
    }
}
