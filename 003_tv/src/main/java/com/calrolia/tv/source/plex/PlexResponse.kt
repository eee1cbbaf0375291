/*
 * Wraps the top-level reply: the MediaContainer object, or null when that key is missing.
 */
package com.calrolia.tv.source.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlexResponse(
    @SerialName("MediaContainer")
    val mediaContainer: PlexMediaContainer? = null,
)
