package com.calrolia.tv.source

/**
 * Verifies an away-from-home route to the paired server and saves it as a [com.calrolia.tv.data.RemoteAccess].
 */
interface RemoteAccessVerifier {

    /**
     * Persist an alternate [com.calrolia.tv.data.RemoteAccess] home for the paired server.
     *
     * @param funnelHostname the server's Funnel hostname (any spelling [funnelBaseUrl] accepts).
     * @param remoteToken the access token to use against that host.
     * @param remoteUserId the user to bind to, or null.
     * @return true when a [com.calrolia.tv.data.RemoteAccess] was saved.
     */
    suspend fun verifyAndSaveRemoteAccess(
        funnelHostname: String,
        remoteToken: String,
        remoteUserId: String?,
    ): Boolean
}
