package com.calrolia.tv.source.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single metadata item from the Plex API. */
@Serializable
data class PlexMetadata(
    @Serializable(with = FlexString::class) val ratingKey: String = "",
    val key: String? = null,
    val type: String? = null,
    val title: String? = null,
    val titleSort: String? = null,
    val summary: String? = null,
    val tagline: String? = null,
    @Serializable(with = FlexInt::class) val year: Int? = null,
    @Serializable(with = FlexLong::class) val duration: Long? = null,
    val thumb: String? = null,
    val art: String? = null,
    val parentThumb: String? = null,
    val grandparentThumb: String? = null,
    val grandparentArt: String? = null,
    val contentRating: String? = null,
    val guid: String? = null,
    @SerialName("Guid") val guidList: List<PlexGuid> = emptyList(),
    @Serializable(with = FlexDouble::class) val rating: Double? = null,
    @SerialName("Rating") val ratingList: List<PlexRating> = emptyList(),
    @Serializable(with = FlexDouble::class) val audienceRating: Double? = null,
    @Serializable(with = FlexInt::class) val viewCount: Int? = null,
    @Serializable(with = FlexLong::class) val viewOffset: Long? = null,
    @Serializable(with = FlexLong::class) val lastViewedAt: Long? = null,
    @Serializable(with = FlexString::class) val parentRatingKey: String? = null,
    val parentTitle: String? = null,
    @Serializable(with = FlexString::class) val grandparentRatingKey: String? = null,
    val grandparentTitle: String? = null,
    @Serializable(with = FlexInt::class) val index: Int? = null,
    @Serializable(with = FlexInt::class) val parentIndex: Int? = null,
    @Serializable(with = FlexInt::class) val leafCount: Int? = null,
    @Serializable(with = FlexInt::class) val childCount: Int? = null,
    @SerialName("Media") val media: List<PlexMedia> = emptyList(),
    @SerialName("Genre") val genre: List<PlexTag> = emptyList(),
)
