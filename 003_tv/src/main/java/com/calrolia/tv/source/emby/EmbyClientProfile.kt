/*
 * Holds the platform, client version and optional Android direct-play codec lists, and derives a
 * device profile and audio container list from them. The desktop branch ignores the codec strings.
 * The companion factories fill in the platform.
 */
package com.calrolia.tv.source.emby

/** Emby client parameters. */
data class EmbyClientProfile(
    val platform: EmbyPlatform,
    val clientVersion: String,
    /** Used only on Android: comma-joined codecs the device can direct-play. */
    val directPlayAudioCodecs: String? = null,
    val directPlayVideoCodecs: String? = null,
) {
    internal fun deviceProfile(): EmbyDeviceProfile =
        when (platform) {
            EmbyPlatform.DESKTOP -> EmbyProfiles.desktop()
            // A null codec list falls back to the built-in default. An empty string is passed on
            // unchanged, because only null triggers the fallback.
            EmbyPlatform.ANDROID -> EmbyProfiles.android(
                directPlayAudioCodecs ?: "aac,ac3,eac3,dts,mp3,flac,opus,vorbis,pcm",
                directPlayVideoCodecs ?: "h264,hevc,mpeg2video,mpeg4,vp9",
            )
        }

    internal fun audioContainers(): List<String> =
        EmbyAudioContainers.forPlatform(platform)

    companion object {
        fun desktop(clientVersion: String = "dev") =
            EmbyClientProfile(EmbyPlatform.DESKTOP, clientVersion)

        // Leaving both codec arguments null gives the built-in default lists.
        fun android(
            clientVersion: String = "dev",
            directPlayAudioCodecs: String? = null,
            directPlayVideoCodecs: String? = null,
        ) = EmbyClientProfile(
            EmbyPlatform.ANDROID,
            clientVersion,
            directPlayAudioCodecs,
            directPlayVideoCodecs,
        )
    }
}
