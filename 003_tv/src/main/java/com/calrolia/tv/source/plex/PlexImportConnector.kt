package com.calrolia.tv.source.plex

import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.migrate.ImportCodeHandshake
import com.calrolia.tv.migrate.ImportConnector
import com.calrolia.tv.migrate.ImportServerOption
import com.calrolia.tv.migrate.ImportSource
import com.calrolia.tv.setup.backendDisclaimer
import com.calrolia.tv.source.BackendKind
import kotlinx.coroutines.withContext

/**
 * Plex as a migration source. Two lanes, both backed by PlexTvClient for the account side:
 *  - Code: plex.tv PIN -> approve the sign in elsewhere -> pick one of the account's Plex servers (via /resources).
 *  - Token / Address: host + optional token, for a server reached directly.
 * Either way every candidate address is verified against /identity (it must answer as Plex with a machineIdentifier)
 * before it is used as an ImportSource.
 *
 * [clientIdentifier] identifies this install on the PIN and account-resources calls and on each connection;
 * [platform] and [clientVersion] are passed to each connection.
 */
class PlexImportConnector(
    private val clientIdentifier: String,
    private val platform: String,
    private val clientVersion: String = "dev",
    private val plexTv: PlexTvClient = PlexTvClient(clientVersion = clientVersion),
    private val connectionFactory: (String, String?) -> PlexConnection = { url, token ->
        PlexConnection(baseUrl = url, token = token, clientIdentifier = clientIdentifier, clientVersion = clientVersion, platform = platform)
    },
) : ImportConnector {

    override val displayName = "Plex"
    override val supportsCodeLane = true
    override val secretLabel = "Plex token (optional)"
    override val disclaimer = backendDisclaimer(BackendKind.PLEX)

    /** The signed-in plex.tv account token, held in memory between completeCode and useAccountServer (never persisted). */
    private var accountToken: String? = null

    override suspend fun startCode(): ImportCodeHandshake? = withContext(ioDispatcher) {
        val pin = plexTv.createPin(clientIdentifier)
        ImportCodeHandshake(pin.code, pin.id)
    }

    override suspend fun isApproved(secret: String): Boolean? = withContext(ioDispatcher) {
        // A null token means the PIN is still pending, so this yields false rather than null.
        plexTv.pinToken(secret, clientIdentifier) != null
    }

    override suspend fun completeCode(secret: String): List<ImportServerOption>? = withContext(ioDispatcher) {
        val token = plexTv.pinToken(secret, clientIdentifier)
            ?: throw PlexSetupException("That code hasn't been approved yet. Approve it, then try again.")
        // The token is stored before resources is fetched, so it stays set even if that call
        // throws.
        accountToken = token
        plexTv.resources(token, clientIdentifier)
            .mapNotNull { it.asAccountServer() }
            .distinctBy { it.machineIdentifier }
            .map { ImportServerOption(it.machineIdentifier, it.name, it.urls) }
    }

    override suspend fun useAccountServer(option: ImportServerOption): ImportSource? = withContext(ioDispatcher) {
        val token = accountToken ?: throw PlexSetupException("Link with a code first.")
        // Addresses are tried in the order given and the first one that passes verify wins. Each
        // failure is swallowed, so only when every address fails, or the list is empty, does the
        // user see UNREACHABLE.
        val live = option.addresses.firstNotNullOfOrNull { url -> runCatching { verify(url, token) }.getOrNull() }
            ?: throw PlexSetupException(UNREACHABLE)
        PlexImportSource(live)
    }

    override suspend fun useAddress(baseUrl: String, username: String?, secret: String?): ImportSource? = withContext(ioDispatcher) {
        val url = normalizeBaseUrl(baseUrl)
            ?: throw PlexSetupException("Enter your Plex server's address.")
        // A blank or whitespace-only token counts as no token, so the server is queried without
        // one.
        val token = secret?.trim()?.takeIf { it.isNotEmpty() }
        PlexImportSource(verify(url, token))
    }

    /** Confirm the URL answers /identity as a Plex server with a machineIdentifier; throw plain language on failure. */
    private fun verify(url: String, token: String?): PlexConnection {
        // A trailing slash is removed here because account-server addresses never pass through
        // normalizeBaseUrl, and "/identity" is appended to this base.
        val conn = connectionFactory(url.trimEnd('/'), token)
        val r = runCatching { conn.call("/identity") }.getOrElse {
            throw PlexSetupException(UNREACHABLE)
        }
        // Auth statuses are checked before the generic ok test; otherwise a rejected token would
        // be reported as an unreachable server.
        if (r.status == 401 || r.status == 403) throw PlexSetupException(TOKEN_REJECTED)
        if (!r.ok) throw PlexSetupException(if (r.status in 500..599) SERVER_ERROR else UNREACHABLE)
        // A body that fails to decode, or decodes without a media container, means something other
        // than Plex answered.
        val ident = runCatching { conn.decode(r.body).mediaContainer }.getOrNull()
            ?: throw PlexSetupException(NOT_PLEX)
        if (ident.machineIdentifier == null) throw PlexSetupException(NOT_PLEX)
        return conn
    }

    private fun normalizeBaseUrl(input: String): String? {
        val trimmed = input.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        return when {
            trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            else -> "http://$trimmed"
        }
    }

    override fun errorMessage(t: Throwable): String {
        println("calrolia importer connect failure:\n" + t.stackTraceToString())
        return when (t) {
            is PlexSetupException -> t.message.orEmpty()
            is PlexServerException -> when {
                t.status == 401 || t.status == 403 -> TOKEN_REJECTED
                t.status in 500..599 -> SERVER_ERROR
                else -> UNREACHABLE
            }
            else -> UNREACHABLE
        }
    }

    private companion object {
        const val TOKEN_REJECTED = "That server didn't accept the sign in. Check the token, or link again."
        const val SERVER_ERROR = "That server had a problem answering. It may still be starting up - try again in a moment."
        const val UNREACHABLE = "Couldn't reach that server, so nothing was read. Make sure it's on, then try again."
        const val NOT_PLEX = "Something answered at that address, but it isn't a Plex server."
    }
}
