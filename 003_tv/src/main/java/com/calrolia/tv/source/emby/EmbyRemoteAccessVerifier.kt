package com.calrolia.tv.source.emby

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.source.RemoteAccessVerifier
import com.calrolia.tv.source.funnelBaseUrl
import kotlinx.coroutines.withContext

/**
 * Emby remote (Funnel) verifier: checks the remote token by reading `/Users/{userId}/Views`
 * through the Funnel address and saves the remote access only if that call succeeds.
 */
class EmbyRemoteAccessVerifier(private val sessions: EmbyMediaSessionProvider, private val prefs: AppPrefs) :
    RemoteAccessVerifier {

    override suspend fun verifyAndSaveRemoteAccess(funnelHostname: String, remoteToken: String, remoteUserId: String?): Boolean =
        withContext(ioDispatcher) {
            // A null or blank user id returns false before any request, so no path like
            // "/Users//Views" is ever sent.
            val userId = remoteUserId?.takeIf { it.isNotBlank() } ?: return@withContext false
            val base = funnelBaseUrl(funnelHostname)
            val ok = try {
                // Any throwable from building the connection or from the call counts as not
                // verified.
                sessions.tokenConnection(remoteToken, base).call("/Users/$userId/Views").ok
            } catch (_: Throwable) {
                false
            }
            // The remote access is saved only after a successful read, and with the non-blank
            // userId checked above.
            if (ok) prefs.saveRemoteAccess(funnelHostname, remoteToken, userId)
            ok
        }
}
