package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/** Status of a reissue request, with the server details once it is fulfilled. */
@Serializable
data class ReissueBundle(
    val reissueId: String,
    val status: String,
    val requestedAt: String? = null,
    val expiresAt: String? = null,
    val homeServer: PairedHomeServer? = null,
    val scopedJellyfin: PairedScopedJellyfin? = null,
) {
    /**
     * True only for status "fulfilled" with a non-blank funnel hostname and token; a missing
     * server or Jellyfin counts as blank.
     */
    val collectable: Boolean
        get() = status == "fulfilled" &&
            !homeServer?.funnelHostname.isNullOrBlank() &&
            !scopedJellyfin?.token.isNullOrBlank()
}
