/*
 * Decodes one guid entry from JSON; its id defaults to null when absent.
 */
package com.calrolia.tv.source.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlexGuid(@SerialName("id") val id: String? = null)
