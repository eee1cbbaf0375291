package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * Reply to a filed reissue request. `expiresAt` is optional and defaults to null
 * when absent.
 */
@Serializable
data class ReissueFiled(
    val reissueId: String,
    val status: String,
    val expiresAt: String? = null,
)
