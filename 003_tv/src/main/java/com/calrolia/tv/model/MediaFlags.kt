package com.calrolia.tv.model

/** Technical spec flags of an item: video, audio and rating details. */
data class MediaFlags(
    val resolutionLabel: String?,
    val videoCodec: String?,
    val aspectRatio: String?,
    val audioCodec: String?,
    val audioChannelsLabel: String?,
    val communityRating: Float?,
)
