/*
 * Signs the importer in to an Emby server with an address, username and password, because there is
 * no setup-code path. useAddress cleans up the address and posts the credentials over a connection
 * that has no token. It then builds a second connection carrying the returned token and wraps it
 * in an EmbyImportSource. The code-lane methods throw instead, and errorMessage turns anything
 * thrown into text a person can act on.
 */
package com.calrolia.tv.source.emby

import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.migrate.ImportCodeHandshake
import com.calrolia.tv.migrate.ImportConnector
import com.calrolia.tv.migrate.ImportServerOption
import com.calrolia.tv.migrate.ImportSource
import com.calrolia.tv.setup.backendDisclaimer
import com.calrolia.tv.source.BackendKind
import kotlinx.coroutines.withContext

/**
 * Reading Emby out on demand for the importer.
 *
 * Emby has no setup-code sign-in, so this is the account branch and nothing else.
 * [usernameLabel]/[secretLabel] therefore hold the real field names.
 */
class EmbyImportConnector(
    private val deviceId: String,
    private val clientVersion: String = "dev",
    private val connectionFactory: (String, String?) -> EmbyConnection = { url, token ->
        EmbyConnection(url, token, deviceId = deviceId, clientVersion = clientVersion)
    },
) : ImportConnector {

    override val displayName = "Emby"

    // Kept false so the screens never draw the setup-code control, which means the four code-lane
    // methods below are only reached by mistake and throw.
    override val supportsCodeLane = false

    override val usernameLabel = "Username"
    override val secretLabel = "Password"

    override val addressPlaceholder = "Server address, e.g. 192.168.1.20:8096"

    override val disclaimer = backendDisclaimer(BackendKind.EMBY)

    // No silent failure: the screens never reach this.
    override suspend fun startCode(): ImportCodeHandshake =
        error(NO_CODE_LANE)

    override suspend fun isApproved(secret: String): Boolean =
        error(NO_CODE_LANE)

    override suspend fun completeCode(secret: String): List<ImportServerOption> =
        error(NO_CODE_LANE)

    override suspend fun useAccountServer(option: ImportServerOption): ImportSource =
        error(NO_CODE_LANE)

    // The whole sign-in runs on ioDispatcher. The username is checked before any request is made,
    // and a null password is sent as an empty string.
    override suspend fun useAddress(baseUrl: String, username: String?, secret: String?): ImportSource =
        withContext(ioDispatcher) {
            val url = normalizeBaseUrl(baseUrl) ?: throw EmbySetupException(NO_ADDRESS)
            val name = username?.trim().orEmpty()
            if (name.isEmpty()) throw EmbySetupException(NO_USERNAME)

            // This first connection has no token because its only job is to obtain one.
            val conn = connectionFactory(url, null)
            val answer = EmbyJson.decode(
                EmbyAuthResult.serializer(),
                conn.getJson(
                    "/Users/AuthenticateByName",
                    method = "POST",
                    jsonBody = EmbyJson.encode(
                        EmbyAuthRequest.serializer(),
                        EmbyAuthRequest(username = name, pw = secret.orEmpty()),
                    ),
                ),
            )

            val token = answer.accessToken?.takeIf { it.isNotBlank() }
            val userId = answer.user?.id?.takeIf { it.isNotBlank() }
            // A reply missing either the token or the user id is treated as coming from something
            // other than Emby, even when the request itself succeeded.
            if (token == null || userId == null) throw EmbySetupException(NOT_EMBY)

            // A fresh connection is built with the token, and the token-less one is dropped, so
            // every later read from the source is authenticated.
            EmbyImportSource(
                conn = connectionFactory(url, token),
                userId = userId,
            )
        }

    /**
     * The failures a person can actually trip over, said in their words instead of a raw message.
     * The raw throwable goes to stdout first so the real cause is not lost.
     */
    override fun errorMessage(t: Throwable): String = run {
        println("calrolia importer connect failure:\n${t.stackTraceToString()}")
        when {
            t is EmbySetupException -> t.message.orEmpty()
            // Only 401 and 403 count as wrong credentials and only 5xx counts as a server fault.
            // Every other failure, such as a 404 or a network error, is reported as unreachable.
            t is EmbyServerException && (t.status == 401 || t.status == 403) -> BAD_CREDENTIALS
            t is EmbyServerException && t.status in 500..599 -> SERVER_ERROR
            else -> UNREACHABLE
        }
    }

    private fun normalizeBaseUrl(input: String): String? {
        val trimmed = input.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        return if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) trimmed else "http://$trimmed"
    }

    companion object {
        /**
         * This text only appears in the thrown error, never on screen.
         */
        const val NO_CODE_LANE =
            "Emby has no setup-code sign-in, so the importer's Emby connector must never be asked " +
                "for one - supportsCodeLane is false and the screens never draw the control that leads here."
        const val NO_ADDRESS = "Enter your server's address."
        const val NO_USERNAME = "Enter the username you use on that server."
        const val NOT_EMBY = "Something answered at that address, but it isn't a server Calrolia can sign in to."
        const val BAD_CREDENTIALS = "That server didn't accept that username and password. Check them and try again."
        const val SERVER_ERROR =
            "That server had a problem answering. It may still be starting up - try again in a moment."
        const val UNREACHABLE = "Couldn't reach that server, so nothing was read. Make sure it's on, then try again."
    }
}
