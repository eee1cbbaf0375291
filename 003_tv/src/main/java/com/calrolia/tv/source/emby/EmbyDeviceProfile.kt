package com.calrolia.tv.source.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Emby device profile structure.
 * Models container/codec support, direct-play and transcode profiles,
 * and subtitle handling.
 */
@Serializable
data class EmbyDeviceProfile(
    @SerialName("Name")
    val name: String,
    @SerialName("MaxStreamingBitrate")
    val maxStreamingBitrate: Int,
    @SerialName("DirectPlayProfiles")
    val directPlayProfiles: List<EmbyDirectPlayProfile>,
    @SerialName("TranscodingProfiles")
    val transcodingProfiles: List<EmbyTranscodingProfile>,
    @SerialName("ContainerProfiles")
    val containerProfiles: List<String> = emptyList(),
    @SerialName("CodecProfiles")
    val codecProfiles: List<String> = emptyList(),
    @SerialName("SubtitleProfiles")
    val subtitleProfiles: List<EmbySubtitleProfile>,
)
