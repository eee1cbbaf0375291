package com.calrolia.tv.model

/**
 * Quality and rating flags for a media item. Every field is optional; a missing
 * value means the flag is not known for the item.
 */
data class MediaFlags(
    val resolutionLabel: String?,
    val videoCodec: String?,
    val aspectRatio: String?,
    val audioCodec: String?,
    val audioChannelsLabel: String?,
    val communityRating: Float?,
)
