package com.calrolia.tv.source.emby

import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.comics.HttpRangeSource

import okhttp3.OkHttpClient

/** Device id used when fetching comic covers. */
private const val DEVICE_COVERS = "calrolia-emby-comics"
/** Device id used when reading comic pages. */
private const val DEVICE_READER = "calrolia-emby-comic-reader"

/**
 * Builds a range source for the item's `File` endpoint, authenticated with the session's token.
 * The authorization header is the connection's client declaration with its DeviceId replaced
 * by [deviceId]. Returns null when no session or token is available.
 */
internal suspend fun rangeSource(
    sessions: EmbyMediaSessionProvider,
    http: OkHttpClient,
    ref: ComicRef,
    deviceId: String,
): HttpRangeSource? {
    // Any failure to obtain a session is treated like having none, so the caller sees null.
    val scope = runCatching { sessions.scoped() }.getOrNull() ?: return null
    val conn = scope.conn
    // Without a token no request is built.
    val token = conn.token ?: return null
    val url = conn.url("/Items/${ref.itemId}/File")
    // Only an exact DeviceId="<id>" match is replaced, e.g. DeviceId="tv1" becomes
    // DeviceId="calrolia-emby-comic-reader"; otherwise the declaration is sent unchanged.
    val declaration = conn.clientDeclaration.replace("DeviceId=\"${conn.deviceId}\"", "DeviceId=\"$deviceId\"")
    return HttpRangeSource(
        http = http,
        url = url,
        headers = mapOf(
            "X-Emby-Token" to token,
            "X-Emby-Authorization" to declaration,
        ),
    )
}
