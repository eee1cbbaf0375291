/*
 * Holds a Plex location's optional id and path; the id is decoded through FlexString.
 */
package com.calrolia.tv.source.plex

import kotlinx.serialization.Serializable

@Serializable
data class PlexLocation(
    @Serializable(with = FlexString::class) val id: String? = null,
    val path: String? = null,
)
