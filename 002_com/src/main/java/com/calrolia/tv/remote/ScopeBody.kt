/*
 * Serializable payload of allowed library IDs, a nullable user ID and a required token, visible
 * only inside this file.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
private data class ScopeBody(
    val allowedLibraryIds: List<String>,
    val scopedJellyfinUserId: String?,
    val scopedJellyfinToken: String,
)
