package com.calrolia.tv.source.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A Plex library directory. */
@Serializable
data class PlexDirectory(
    @Serializable(with = FlexString::class) val key: String = "",
    val type: String? = null,
    val title: String? = null,
    @Serializable(with = FlexInt::class) val size: Int? = null,
    val thumb: String? = null,
    val art: String? = null,
    @Serializable(with = FlexInt::class) val hidden: Int? = null,
    @Serializable(with = FlexLong::class) val scannedAt: Long? = null,
    @SerialName("Location") val location: List<PlexLocation> = emptyList(),
)
