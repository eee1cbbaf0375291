package com.calrolia.tv.source.plex

import kotlinx.serialization.Serializable

/**
 * Plex PIN payload; every field is optional.
 */
@Serializable
data class PinDto(
    // Accepts the id as either a JSON string or a number.
    @Serializable(FlexString::class) val id: String? = null,
    val code: String? = null,
    val authToken: String? = null,
)
