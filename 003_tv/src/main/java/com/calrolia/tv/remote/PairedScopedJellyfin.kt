/*
 * Serializable record whose fields all have defaults, so decoding accepts input missing any of its
 * keys.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class PairedScopedJellyfin(
    val userId: String? = null,
    val token: String? = null,
    val shared: Boolean = false,
)
