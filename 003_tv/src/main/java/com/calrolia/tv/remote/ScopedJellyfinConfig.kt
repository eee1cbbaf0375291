package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * Scoped Jellyfin credentials. `userId` is optional and defaults to null when absent.
 */
@Serializable
data class ScopedJellyfinConfig(
    val userId: String? = null,
    val token: String,
)
