/*
 * Serializable entitlement record: only entitled is required, and the other fields default to
 * null.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class Entitlement(
    val entitled: Boolean,
    val product: String? = null,
    val source: String? = null,
    val since: String? = null,
)
