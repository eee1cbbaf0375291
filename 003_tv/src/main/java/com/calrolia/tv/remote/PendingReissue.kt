/*
 * Serializable pending reissue record; only reissueId and scopedAuthPurpose are required, other
 * fields default to null when absent.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class PendingReissue(
    val reissueId: String,
    val deviceLabel: String? = null,
    val platform: String? = null,
    val reason: String? = null,
    val requestedAt: String? = null,
    val scopedAuthPurpose: String,
)
