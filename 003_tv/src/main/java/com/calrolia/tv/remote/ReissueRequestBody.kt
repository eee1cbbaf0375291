package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * TV → Remote re-issue request body. All fields are optional:
 * - `homeServerId` targets a specific TV;
 * - `reason` is a free-text diagnostic note.
 */
@Serializable
internal data class ReissueRequestBody(
    val homeServerId: String? = null,
    val reason: String? = null,
)
