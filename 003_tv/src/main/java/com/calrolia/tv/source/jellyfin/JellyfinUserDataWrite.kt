package com.calrolia.tv.source.jellyfin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The POST /UserItems/{itemId}/UserData request body. `LastPlayedDate` is an
 * ISO instant string; null is sent as null.
 */
@Serializable
data class JellyfinUserDataWrite(
    @SerialName("Played") val played: Boolean,
    @SerialName("PlayCount") val playCount: Int,
    @SerialName("PlaybackPositionTicks") val playbackPositionTicks: Long,
    @SerialName("LastPlayedDate") val lastPlayedDate: String?,
)
