package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * The body of a `scope` envelope. `scopedJellyfinUserId` may be null; `pairingCodeId` is
 * optional and defaults to null when absent.
 */
@Serializable
internal data class ScopeBody(
    val allowedLibraryIds: List<String>,
    val scopedJellyfinUserId: String?,
    val scopedJellyfinToken: String,
    val pairingCodeId: String? = null,
)
