package com.calrolia.tv.trakt

/** How a token refresh ([TraktDeviceAuth.refresh]) came out. */
sealed interface TraktRefreshResult {
    /** Trakt issued a new pair; the old refresh token is spent. */
    data class Rotated(val credential: TraktCredential) : TraktRefreshResult

    /** Trakt refused the refresh token itself: the link is dead. */
    data object Rejected : TraktRefreshResult

    /** No answer, or a transient one: try again later. */
    data object Offline : TraktRefreshResult
}
