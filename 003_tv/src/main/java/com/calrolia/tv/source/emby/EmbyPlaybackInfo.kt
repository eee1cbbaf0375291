/*
 * Holds the media sources and play session id read from serialized playback info.
 */
package com.calrolia.tv.source.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a key is absent, giving no sources and no session id.
 */
@Serializable
internal data class EmbyPlaybackInfo(
    @SerialName("MediaSources") val mediaSources: List<EmbyMediaSourceInfo> = emptyList(),
    @SerialName("PlaySessionId") val playSessionId: String? = null,
)
