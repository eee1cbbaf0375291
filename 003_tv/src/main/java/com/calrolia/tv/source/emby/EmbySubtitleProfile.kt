/*
 * Serializable pair of subtitle format and method, stored under the capitalized keys Format and
 * Method.
 */
package com.calrolia.tv.source.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmbySubtitleProfile(
    @SerialName("Format") val format: String,
    @SerialName("Method") val method: String,
)
