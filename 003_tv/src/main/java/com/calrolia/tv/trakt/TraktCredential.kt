package com.calrolia.tv.trakt

/**
 * Trakt's credential: the access token, the refresh token that renews it, and when
 * the access token expires.
 */
data class TraktCredential(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochMs: Long,
    val userName: String? = null,
) {
    /**
     * The check is inclusive. With expiry at 10,000,000 and the one-hour margin of 3,600,000, it
     * is true from 6,400,000 on, and for any time past expiry.
     */
    fun needsRefresh(nowMs: Long, marginMs: Long = REFRESH_MARGIN_MS): Boolean =
        nowMs >= expiresAtEpochMs - marginMs

    companion object {
        /**
         * An hour: a credential counts as needing a refresh this long before it expires.
         */
        const val REFRESH_MARGIN_MS = 60L * 60 * 1000
    }
}
