/*
 * Chooses the Emby download settings for each EmbyPlatform: the device profile to send, and the
 * container and codec sets from DownloadPolicy. Each function is a when over the platform with no
 * else branch, so every platform must be handled explicitly.
 */
package com.calrolia.tv.source.emby

import com.calrolia.tv.offline.DownloadPolicy

object EmbyDownloadWiring {
    fun deviceProfile(
        platform: EmbyPlatform,
        directPlayAudioCodecs: String?,
        directPlayVideoCodecs: String?,
    ): EmbyDeviceProfile =
        when (platform) {
            // Each codec list falls back to its own default string only when its argument is null;
            // an empty string is passed through unchanged.
            EmbyPlatform.ANDROID ->
                EmbyProfiles.download(
                    directPlayAudioCodecs ?: "aac,ac3,eac3,dts,mp3,flac,opus,vorbis,pcm",
                    directPlayVideoCodecs ?: "h264,hevc,mpeg2video,mpeg4,vp9",
                )
            EmbyPlatform.DESKTOP -> EmbyProfiles.downloadDesktop()
        }

    fun playableContainers(platform: EmbyPlatform): Set<String> =
        when (platform) {
            EmbyPlatform.ANDROID -> DownloadPolicy.ANDROID_PLAYABLE
            EmbyPlatform.DESKTOP -> DownloadPolicy.DESKTOP_PLAYABLE
        }

    fun playableVideoCodecs(platform: EmbyPlatform): Set<String>? =
        when (platform) {
            // Android gets null instead of a codec set; only the desktop branch supplies one, here
            // and in playableAudioCodecs.
            EmbyPlatform.ANDROID -> null
            EmbyPlatform.DESKTOP -> DownloadPolicy.DESKTOP_VIDEO_CODECS
        }

    fun playableAudioCodecs(platform: EmbyPlatform): Set<String>? =
        when (platform) {
            EmbyPlatform.ANDROID -> null
            EmbyPlatform.DESKTOP -> DownloadPolicy.DESKTOP_AUDIO_CODECS
        }
}
