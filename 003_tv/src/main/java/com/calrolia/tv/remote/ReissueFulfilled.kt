package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * Reply for a fulfilled reissue request. `expiresAt` is optional and defaults to
 * null when absent.
 */
@Serializable
internal data class ReissueFulfilled(
    val status: String,
    val expiresAt: String? = null,
)
