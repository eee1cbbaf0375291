/*
 * Holds one media entry of a Plex response as a kotlinx.serialization data class, handing most
 * numeric fields and some string fields to the Flex serializers and decoding the nested Part list
 * as PlexPart entries.
 */
package com.calrolia.tv.source.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default of null or an empty list, so a response missing any of these keys
 * still decodes; the list is read from the key named Part.
 */
@Serializable
data class PlexMedia(
    @Serializable(with = FlexString::class) val id: String? = null,
    @Serializable(with = FlexLong::class) val duration: Long? = null,
    @Serializable(with = FlexInt::class) val bitrate: Int? = null,
    @Serializable(with = FlexInt::class) val width: Int? = null,
    @Serializable(with = FlexInt::class) val height: Int? = null,
    @Serializable(with = FlexDouble::class) val aspectRatio: Double? = null,
    @Serializable(with = FlexInt::class) val audioChannels: Int? = null,
    val audioCodec: String? = null,
    val videoCodec: String? = null,
    @Serializable(with = FlexString::class) val videoResolution: String? = null,
    val container: String? = null,
    @SerialName("Part") val part: List<PlexPart> = emptyList()
)
