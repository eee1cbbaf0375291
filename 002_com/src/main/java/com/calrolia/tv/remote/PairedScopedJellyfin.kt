/*
 * Serializable holder of an optional user id and token, each defaulting to null when omitted.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class PairedScopedJellyfin(
    val userId: String? = null,
    val token: String? = null,
)
