package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * Reply for a fulfilled reissue request. `expiresAt` is optional and defaults to
 * null when absent.
 */
@Serializable
data class ReissueFulfilled(
    val status: String,
    val expiresAt: String? = null,
)
