/*
 * Serializable verify result; source and receiptStatus default to null, so either may be absent
 * when decoding.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlayVerifyResult(
    val entitled: Boolean,
    val source: String? = null,
    val receiptStatus: String? = null,
)
