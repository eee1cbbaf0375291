package com.calrolia.tv.source.jellyfin

import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.util.AuthorizationHeaderBuilder

/**
 * The `Authorization` request headers for an already-signed-in Jellyfin session, built from the
 * session's own [ApiClient] with the SDK's [AuthorizationHeaderBuilder].
 */
object JellyfinAuthHeaders {
    /**
     * Empty when there is no access token.
     */
    fun forSession(api: org.jellyfin.sdk.api.client.ApiClient): Map<String, String> {
        val token = api.accessToken
        // No token means no header at all rather than a header with an empty token.
        if (token.isNullOrEmpty()) return emptyMap()
        val clientInfo = api.clientInfo
        val deviceInfo = api.deviceInfo
        // One header that combines client name and version, device id and name, and the token.
        return mapOf(
            "Authorization" to AuthorizationHeaderBuilder.buildHeader(
                clientInfo.name, clientInfo.version, deviceInfo.id, deviceInfo.name, token,
            ),
        )
    }
}
