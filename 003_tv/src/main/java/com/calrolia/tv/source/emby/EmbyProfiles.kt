package com.calrolia.tv.source.emby

/**
 * Calrolia's Emby DeviceProfiles: the containers and codecs each build direct-plays, the transcode
 * target used when a source doesn't match, and how each subtitle format is delivered.
 */
internal object EmbyProfiles {

    /** Default audio codecs the Android profile declares as direct-playable. */
    const val DEFAULT_ANDROID_AUDIO_CODECS = "aac,ac3,eac3,dts,mp3,flac,opus,vorbis,pcm"

    /** Default video codecs the Android profile declares as direct-playable. */
    const val DEFAULT_ANDROID_VIDEO_CODECS = "h264,hevc,mpeg2video,mpeg4,vp9"

    /**
     * These strings are written as-is into the profile fields: VIDEO as the media type, HLS and
     * HTTP as the transcode protocol.
     */
    const val VIDEO = "Video"; const val HLS = "hls"; const val HTTP = "http"
    /**
     * BYTES and AUTO fill the same positional slot of EmbyTranscodingProfile. Only the progressive
     * download uses BYTES, and every transcode here uses STREAMING.
     */
    const val BYTES = "Bytes"; const val STREAMING = "Streaming"
    /**
     * EXTERNAL and ENCODE are the only subtitle methods used in this file, and burningSubtitles
     * turns every format into ENCODE.
     */
    const val AUTO = "Auto"; const val EXTERNAL = "External"; const val ENCODE = "Encode"

    /**
     * Subtitle delivery per format for [android]: text and PGS subs are delivered as external
     * files, the other image formats are encoded into the video.
     */
    val SUBTITLE_PROFILES_ANDROID = listOf(
        // text → External
        EmbySubtitleProfile("subrip", EXTERNAL),
        EmbySubtitleProfile("srt", EXTERNAL),
        EmbySubtitleProfile("ass", EXTERNAL),
        EmbySubtitleProfile("ssa", EXTERNAL),
        EmbySubtitleProfile("vtt", EXTERNAL),
        EmbySubtitleProfile("webvtt", EXTERNAL),
        EmbySubtitleProfile("ttml", EXTERNAL),
        EmbySubtitleProfile("dfxp", EXTERNAL),
        // image subs
        EmbySubtitleProfile("pgssub", EXTERNAL),
        EmbySubtitleProfile("dvdsub", ENCODE),
        EmbySubtitleProfile("dvbsub", ENCODE),
        EmbySubtitleProfile("vobsub", ENCODE),
    )

    /** Same as [SUBTITLE_PROFILES_ANDROID], except PGS is encoded into the video. */
    val SUBTITLE_PROFILES_DESKTOP = SUBTITLE_PROFILES_ANDROID.map {
        // The match is on the exact string "pgssub". Because this list is built from the Android
        // one, any format added there also appears here with the same method.
        if (it.format == "pgssub") it.copy(method = ENCODE) else it
    }

    /**
     * Android Emby profile: direct-plays MP4/MKV/WebM/TS-family containers with the given codecs,
     * otherwise transcodes to an HLS TS stream with H.264 video and AAC/AC3 audio.
     */
    fun android(
        /** Audio codecs declared as direct-playable. */
        directPlayAudioCodecs: String = DEFAULT_ANDROID_AUDIO_CODECS,
        directPlayVideoCodecs: String = DEFAULT_ANDROID_VIDEO_CODECS,
    ): EmbyDeviceProfile {
        val direct = directPlayAudioCodecs
        // download() copies this profile and replaces only the name and transcodingProfiles.
        // Changes to direct play or subtitles here therefore also reach the download profile.
        return EmbyDeviceProfile(
            name = "Calrolia Android",
            maxStreamingBitrate = 120_000_000,
            directPlayProfiles = listOf(
                EmbyDirectPlayProfile(
                    container = "mp4,m4v,mov,mkv,webm,ts",
                    videoCodec = directPlayVideoCodecs,
                    audioCodec = direct,
                    type = VIDEO,
                ),
            ),
            transcodingProfiles = listOf(
                EmbyTranscodingProfile(
                    container = "ts",
                    type = VIDEO,
                    videoCodec = "h264",
                    audioCodec = "aac,ac3",
                    protocol = HLS,
                    false,
                    false,
                    AUTO,
                    false,
                    STREAMING,
                    false,
                    0,
                    0,
                    false,
                ),
            ),
            subtitleProfiles = SUBTITLE_PROFILES_ANDROID,
        )
    }

    /**
     * Desktop Emby profile: a wider direct-play set, with an HLS transcode to MP4/H.264/AAC as the
     * fallback.
     */
    fun desktop(): EmbyDeviceProfile = EmbyDeviceProfile(
        name = "Calrolia Desktop",
        maxStreamingBitrate = 120_000_000,
        directPlayProfiles = listOf(
            EmbyDirectPlayProfile(
                container = "mp4,m4v,mov,mkv,webm,ts,avi",
                videoCodec = "h264,hevc,mpeg2video,mpeg4,vp9,av1",
                audioCodec = "aac,ac3,eac3,dts,truehd,mp3,mp2,flac,alac,opus,vorbis,pcm",
                type = VIDEO,
            ),
        ),
        transcodingProfiles = listOf(
            EmbyTranscodingProfile(
                container = "mp4",
                type = VIDEO,
                videoCodec = "h264",
                audioCodec = "aac",
                protocol = HLS,
                false,
                false,
                AUTO,
                false,
                STREAMING,
                false,
                0,
                0,
                false,
            ),
        ),
        subtitleProfiles = SUBTITLE_PROFILES_DESKTOP,
    )

    /**
     * Download companion of [android]: same direct-play set, but the transcode target is a
     * progressive MP4 over `http` with `Bytes` seek info.
     */
    fun download(
        directPlayAudioCodecs: String = DEFAULT_ANDROID_AUDIO_CODECS,
        directPlayVideoCodecs: String = DEFAULT_ANDROID_VIDEO_CODECS,
    ): EmbyDeviceProfile = android(directPlayAudioCodecs, directPlayVideoCodecs).copy(
        name = "Calrolia Android (download)",
        transcodingProfiles = listOf(progressiveDownloadTranscode()),
    )

    /** Desktop companion of [download]: [desktop] direct play with the progressive download transcode. */
    fun downloadDesktop(): EmbyDeviceProfile = desktop().copy(
        name = "Calrolia Desktop (download)",
        transcodingProfiles = listOf(progressiveDownloadTranscode()),
    )

    /**
     * The unnamed arguments after protocol compile only because the named ones sit in their
     * declared positions. Reordering EmbyTranscodingProfile's parameters would silently move these
     * flags and zeros. Only protocol (HTTP) and the BYTES slot differ from the streaming
     * transcodes.
     */
    private fun progressiveDownloadTranscode(): EmbyTranscodingProfile = EmbyTranscodingProfile(
        container = "mp4",
        type = VIDEO,
        videoCodec = "h264",
        audioCodec = "aac",
        protocol = HTTP,
        false,
        false,
        BYTES,
        false,
        STREAMING,
        false,
        0,
        0,
        false,
    )

    /** Copy of [base] with every subtitle format encoded into the video. */
    fun burningSubtitles(base: EmbyDeviceProfile): EmbyDeviceProfile = base.copy(
        subtitleProfiles = base.subtitleProfiles.map { it.copy(method = ENCODE) },
    )

    /** Name of a field that only Jellyfin knows. */
    const val SUBTITLES_IN_MANIFEST_IS_A_JELLYFIN_ONLY_FIELD = "EnableSubtitlesInManifest"
}
