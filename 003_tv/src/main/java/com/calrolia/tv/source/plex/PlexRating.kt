/*
 * Decodes one rating; each field is null when its key is absent, and value is read through
 * FlexDouble.
 */
package com.calrolia.tv.source.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlexRating(
    @SerialName("image")
    val image: String? = null,
    @SerialName("value")
    @Serializable(with = FlexDouble::class) val value: Double? = null,
    @SerialName("type")
    val type: String? = null,
)
