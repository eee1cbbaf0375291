package com.calrolia.tv.source.plex

import kotlinx.serialization.Serializable

/**
 * Describes one stream entry decoded with kotlinx.serialization. Every property is nullable and
 * defaults to null, so a missing key decodes as null and is not an error. The id, streamType,
 * index and flag fields use the FlexString, FlexInt and FlexBoolean serializers instead of the
 * default ones for their types.
 */
@Serializable
data class PlexStream(
    @Serializable(with = FlexString::class) val id: String? = null,
    @Serializable(with = FlexInt::class) val streamType: Int? = null,
    val codec: String? = null,
    val key: String? = null,
    val format: String? = null,
    val language: String? = null,
    val languageCode: String? = null,
    val languageTag: String? = null,
    val displayTitle: String? = null,
    val extendedDisplayTitle: String? = null,
    @Serializable(with = FlexBoolean::class) val forced: Boolean? = null,
    @Serializable(with = FlexBoolean::class) val default: Boolean? = null,
    @Serializable(with = FlexInt::class) val index: Int? = null,
    @Serializable(with = FlexBoolean::class) val selected: Boolean? = null,
    val decision: String? = null,
    @Serializable(with = FlexBoolean::class) val burn: Boolean? = null,
    val location: String? = null,
)
