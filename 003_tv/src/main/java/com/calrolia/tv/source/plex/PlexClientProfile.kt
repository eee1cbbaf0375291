package com.calrolia.tv.source.plex

/**
 * Client capabilities asserted to a Plex server, in one place.
 *
 * Two client personalities: [desktop] (Windows) and [android].
 *
 * [clientProfileExtra] builds the value passed as `X-Plex-Client-Profile-Extra`.
 */
data class PlexClientProfile(
    /** Containers that may Direct Play. */
    val containers: List<String>,
    /** Video codecs that may Direct Play. */
    val videoCodecs: List<String>,
    /** Audio codecs that may Direct Play. */
    val audioCodecs: List<String>,
    /** Subtitle codecs that may Direct Play. */
    val subtitleCodecs: List<String>,
    /** Sidecar subtitle formats. */
    val sidecarSubtitleFormats: List<String>,
    /** Audio containers. */
    val audioContainers: List<String>,
    /** Highest H.264 level in Plex's 10× integer form (5.2 → 52), or null for no cap. */
    val maxH264Level: Int?,
    /** Client version. */
    val clientVersion: String,
    /** Reported Plex platform name. */
    val plexPlatform: String,
    /** Transcode target parameters. */
    val transcodeContainer: String,
    val transcodeVideoCodec: String,
    val transcodeAudioCodecs: String,
) {
    /**
     * Build the `X-Plex-Client-Profile-Extra` value; `+` separates directives.
     */
    fun clientProfileExtra(): String {
        val directives = ArrayList<String>()
        // Each codec list is comma-joined into one argument. An empty list still sends the key
        // with an empty value, such as "videoCodec=".
        directives += directive(
            "add-direct-play-profile",
            "type" to "videoProfile",
            "container" to containers.joinToString(","),
            "videoCodec" to videoCodecs.joinToString(","),
            "audioCodec" to audioCodecs.joinToString(","),
            "subtitleCodec" to subtitleCodecs.joinToString(","),
        )
        // Plex's 10× integer form (5.2 → 52).
        if (maxH264Level != null) {
            // Added only when a cap is set, so null sends no limitation. With 52, h264 video.level
            // is bounded at 52.
            directives += directive("add-limitation", "scope" to "videoCodec", "scopeName" to "h264", "type" to "upperBound", "name" to "video.level", "value" to maxH264Level.toString(), "isRequired" to "true")
        }
        // transcodeAudioCodecs is sent verbatim, so a list such as "aac,ac3" stays one argument.
        // The subtitle target is always srt, whatever the profile.
        directives += directive(
            "add-transcode-target",
            "type" to "videoProfile",
            "context" to "streaming",
            "protocol" to "hls",
            "container" to transcodeContainer,
            "videoCodec" to transcodeVideoCodec,
            "audioCodec" to transcodeAudioCodecs,
            "subtitleCodec" to "srt",
        )
        // Directives are joined with "+" in a fixed order: direct play, the optional h264 cap,
        // then the transcode target. Commas are used only inside an argument, so the two
        // separators stay distinct.
        return directives.joinToString("+")
    }

    /**
     * Renders one directive as verb(key=value&key=value); for example, verb "a" with x=1 and y=2
     * gives "a(x=1&y=2)". Keys and values go in as-is, so they must not contain "&", ")" or "+".
     */
    private fun directive(verb: String, vararg args: Pair<String, String>): String =
        "$verb(${args.joinToString("&") { (k, v) -> "$k=$v" }})"

    companion object {
        /** Desktop (Windows) client. */
        fun desktop(clientVersion: String = "dev") = PlexClientProfile(
            containers = listOf("mp4", "m4v", "mov"),
            videoCodecs = listOf("h264"),
            audioCodecs = listOf("aac", "ac3", "eac3", "mp3"),
            subtitleCodecs = listOf("srt", "ass", "ssa", "vtt"),
            sidecarSubtitleFormats = listOf("srt", "subrip", "ass", "ssa"),
            audioContainers = listOf("mp3", "flac", "mp4", "aac", "ogg", "oga", "opus", "wav"),
            maxH264Level = 52,
            clientVersion = clientVersion,
            plexPlatform = "Windows",
            transcodeContainer = "mp4",
            transcodeVideoCodec = "h264",
            transcodeAudioCodecs = "aac",
        )

        /**
         * Android client with a broad codec set; transcodes fall back to h264 over mpegts.
         */
        fun android(clientVersion: String = "dev") = PlexClientProfile(
            containers = listOf("mp4", "m4v", "mov", "mkv", "webm", "ts"),
            videoCodecs = listOf("h264", "hevc", "mpeg2video", "mpeg4", "vp9"),
            audioCodecs = listOf("aac", "ac3", "eac3", "mp3", "flac", "opus", "vorbis"),
            subtitleCodecs = listOf("srt", "ass", "ssa", "vtt", "pgs"),
            sidecarSubtitleFormats = listOf("srt", "subrip", "ass", "ssa", "vtt", "webvtt"),
            audioContainers = listOf("mp3", "flac", "mp4", "aac", "ogg", "oga", "opus", "wav", "webm"),
            maxH264Level = 52,
            clientVersion = clientVersion,
            plexPlatform = "Android",
            transcodeContainer = "mpegts",
            transcodeVideoCodec = "h264",
            transcodeAudioCodecs = "aac,ac3",
        )
    }
}
