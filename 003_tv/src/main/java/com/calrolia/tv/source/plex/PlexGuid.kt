package com.calrolia.tv.source.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Id defaults to null, so a guid object without "id" still decodes.
 */
@Serializable
internal data class PlexGuid(@SerialName("id") val id: String? = null)
