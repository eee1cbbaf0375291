/*
 * Holds one Plex tag entry decoded by kotlinx.serialization: its tag text and id.
 */
package com.calrolia.tv.source.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so entries lacking either key still decode.
 */
@Serializable
data class PlexTag(
    @SerialName("tag") val tag: String? = null,
    @SerialName("id") @Serializable(with = FlexString::class) val id: String? = null,
)
