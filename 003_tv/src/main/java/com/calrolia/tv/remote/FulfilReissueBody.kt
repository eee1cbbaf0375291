package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * Body for the re-issue fulfilment request, carrying the scoped Jellyfin user id and the
 * scoped Jellyfin token.
 */
@Serializable
internal data class FulfilReissueBody(
    val scopedJellyfinUserId: String,
    val scopedJellyfinToken: String,
)
