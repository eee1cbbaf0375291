package com.calrolia.tv.source.emby

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.QuickConnectHandshake
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The manual part of joining Emby. [EmbySetupFlow] walks a person to a signed-in connection: find the
 * server ([discoverServers] asks the LAN), let them choose or type an address ([selectServer]), then
 * sign in with username and password ([signInWithPassword]), which POSTs `/Users/AuthenticateByName`
 * and stores the token, server id and user id the connection needs.
 *
 * [isServerOwner] asks [EmbyRemoteIdentity] whether the signed-in user is an administrator.
 *
 * Emby has no setup-code sign-in, so [supportsQuickConnect] is false, [quickConnectEnabled] answers
 * false without asking a server, and the Quick Connect calls only throw.
 *
 * Discovery and sign-in run on [io].
 */
class EmbySetupFlow(
    private val prefs: AppPrefs,
    private val sessions: EmbyMediaSessionProvider,
    /**
     * App version, handed to each [EmbyConnection] the default `connectionFactory` builds.
     */
    private val clientVersion: String = "dev",
    private val connectionFactory: (baseUrl: String, deviceId: String) -> EmbyConnection = { url, deviceId ->
        EmbyConnection(url, null, deviceId, clientVersion = clientVersion)
    },
    /**
     * The LAN probe behind [discoverServers], swappable the way [connectionFactory] is.
     */
    private val discoveryProbe: (timeoutMs: Long, maxServers: Int) -> List<EmbyDiscoveredServer> =
        { timeoutMs, maxServers -> probeEmbyServers(timeoutMs, maxServers) },
    private val io: CoroutineDispatcher = ioDispatcher,
) : SetupFlow {

    override val backendKind: BackendKind = BackendKind.EMBY
    override val displayName: String = "Emby"

    /** Emby has no setup-code sign-in, so this is always false and the Quick Connect affordance stays hidden. */
    override val supportsQuickConnect: Boolean = false

    /** The normalized address the next [signInWithPassword] targets — a found server or one typed by hand. */
    private var selected: String? = null

    override suspend fun isServerOwner(): Boolean = EmbyRemoteIdentity(sessions).isCurrentUserAdmin()

    override suspend fun discoverServers(): List<com.calrolia.tv.source.DiscoveredServer> = withContext(io) {
        // The probe gets DISCOVERY_WINDOW_MS; the whole discovery gives up after the window plus
        // DISCOVERY_SLACK_MS, and a timed-out discovery yields an empty list.
        val servers = withTimeoutOrNull(DISCOVERY_WINDOW_MS + DISCOVERY_SLACK_MS) {
            // The probe listens for 2,500 ms while the outer timeout allows 4,000 ms. Discovery
            // stops after 4 seconds even if the probe overruns, and names at most 15 servers.
            discoveryProbe(DISCOVERY_WINDOW_MS, MAX_SERVERS)
        }.orEmpty()
        servers.map { com.calrolia.tv.source.DiscoveredServer(name = it.name, address = it.baseUrl) }
    }

    override suspend fun selectServer(baseUrl: String) {
        selected = baseUrl.trim().trimEnd('/').takeIf { it.isNotEmpty() }
    }

    // This answers without contacting any server.
    override suspend fun quickConnectEnabled(): Boolean = false

    // `supportsQuickConnect` is false, so none of the three below should ever run — they exist to
    // fail loudly if ever reached.
    override suspend fun startQuickConnect(): QuickConnectHandshake =
        error(NO_CODE_LANE)

    override suspend fun isQuickConnectApproved(secret: String): Boolean =
        error(NO_CODE_LANE)

    override suspend fun completeQuickConnect(secret: String): Unit =
        error(NO_CODE_LANE)

    override suspend fun signInWithPassword(username: String, password: String): Unit = withContext(io) {
        val base = selected ?: throw EmbySetupException(NO_SERVER_CHOSEN)
        // Only the username is trimmed. The password is sent exactly as typed, spaces included.
        val name = username.trim()
        if (name.isEmpty()) throw EmbySetupException(NO_USERNAME)
        val deviceId = prefs.deviceId()
        val connection = connectionFactory(base, deviceId)
        val payload = EmbyAuthRequest(username = name, pw = password)
        val out = EmbyJson.decode(
            EmbyAuthResult.serializer(),
            connection.getJson(
                "/Users/AuthenticateByName",
                method = "POST",
                jsonBody = EmbyJson.encode(EmbyAuthRequest.serializer(), payload),
            ),
        )
        // A missing token, user or user id all mean the reply was not an Emby sign-in, so each
        // reports NO_TOKEN.
        val token = out.accessToken?.takeIf { it.isNotBlank() } ?: throw EmbySetupException(NO_TOKEN)
        val user = out.user ?: throw EmbySetupException(NO_TOKEN)
        val userId = user.id?.takeIf { it.isNotBlank() } ?: throw EmbySetupException(NO_TOKEN)
        // A server id is preferred from the top of the reply, then from the user record. If
        // neither has one, an empty id is saved and sign-in still succeeds.
        val serverId = out.serverId?.takeIf { it.isNotBlank() } ?: user.serverId.orEmpty()
        // The connection must be saved before the reset, so cached sessions are rebuilt from these
        // new values.
        prefs.saveConnection(base, token, userId, serverId, BackendKind.EMBY)
        // Reset cached sessions so the next read rebuilds from what was just saved.
        sessions.reset()
        // This makes the block return Unit whatever reset() returns.
        Unit
    }

    override fun signInErrorMessage(t: Throwable): String {
        // Log the full failure before it is collapsed into a sentence for the user.
        println("calrolia emby sign-in failure:\n${t.stackTraceToString()}")
        return when {
            // Messages from these exceptions are already written for the user and are shown as
            // they are.
            t is EmbySetupException -> t.message.orEmpty()
            // 401 and 403 both mean the credentials were refused.
            t is EmbyServerException && (t.status == 401 || t.status == 403) ->
                BAD_CREDENTIALS
            // A 5xx is the server failing; anything else is treated as unreachable.
            t is EmbyServerException && t.status in 500..599 ->
                SERVER_ERROR
            else -> UNREACHABLE
        }
    }

    companion object {
        /**
         * Message for the Quick Connect calls, which should never be reached for Emby.
         */
        const val NO_CODE_LANE =
            "Emby has no setup-code sign-in, so this backend's SetupFlow must never be asked for one - " +
                "supportsQuickConnect is false and quickConnectMayLead short-circuits on it."
        const val NO_SERVER_CHOSEN = "Choose a server first."
        const val NO_USERNAME = "Enter your username."
        const val NO_TOKEN =
            "Something answered at that address, but it isn't a server Calrolia can sign in to."
        const val BAD_CREDENTIALS =
            "Your server didn't accept that username and password. Check them and try again."
        const val SERVER_ERROR =
            "Your server had a problem answering. It may still be starting up - try again in a moment."
        const val UNREACHABLE =
            "Couldn't reach your server, so nothing was checked. Make sure it's on, then try again."

        /**
         * How long the LAN probe behind [discoverServers] listens.
         */
        const val DISCOVERY_WINDOW_MS = 2_500L

        /**
         * Slack past [DISCOVERY_WINDOW_MS] for [discoverServers]'s own timeout.
         */
        const val DISCOVERY_SLACK_MS = 1_500L

        /**
         * How many servers [discoverServers] will name in one discovery.
         */
        const val MAX_SERVERS = 15
    }
}
