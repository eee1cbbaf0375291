package com.calrolia.tv.source.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A physically playable file. */
@Serializable
data class PlexPart(
    @SerialName("id") @Serializable(with = FlexString::class) val id: String? = null,
    @SerialName("key") val key: String? = null,
    @SerialName("duration") @Serializable(with = FlexLong::class) val duration: Long? = null,
    @SerialName("file") val file: String? = null,
    @SerialName("size") @Serializable(with = FlexLong::class) val size: Long? = null,
    @SerialName("container") val container: String? = null,
    @SerialName("accessible") @Serializable(with = FlexBoolean::class) val accessible: Boolean? = null,
    @SerialName("exists") @Serializable(with = FlexBoolean::class) val exists: Boolean? = null,
    @SerialName("decision") val decision: String? = null,
    @SerialName("protocol") val protocol: String? = null,
    @SerialName("Stream") val stream: List<PlexStream> = emptyList(),
)
