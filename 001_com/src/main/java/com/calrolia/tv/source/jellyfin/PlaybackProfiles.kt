package com.calrolia.tv.source.jellyfin

import org.jellyfin.sdk.model.api.DeviceProfile
import org.jellyfin.sdk.model.api.DirectPlayProfile
import org.jellyfin.sdk.model.api.DlnaProfileType
import org.jellyfin.sdk.model.api.EncodingContext
import org.jellyfin.sdk.model.api.MediaStreamProtocol
import org.jellyfin.sdk.model.api.SubtitleDeliveryMethod
import org.jellyfin.sdk.model.api.SubtitleProfile
import org.jellyfin.sdk.model.api.TranscodeSeekInfo
import org.jellyfin.sdk.model.api.TranscodingProfile

/**
 * The [DeviceProfile]s the client advertises to Jellyfin. The server reads the
 * `DirectPlayProfiles` and, when an item's container/codecs are not among them,
 * hands back a transcode per the `TranscodingProfiles` instead.
 *
 * The desktop and Android profiles differ in their direct-play sets, their HLS
 * transcode target and how `pgssub` subtitles are delivered. The download
 * variants swap the HLS transcode for a progressive HTTP one.
 *
 * ### Codec names are emitted VERBATIM
 * The codec fields are comma-joined ffmpeg codec names, passed to the server
 * as plain strings.
 *
 * All entries carry `type = DlnaProfileType.VIDEO`.
 */
@Suppress("TooManyFunctions")
object PlaybackProfiles {

    /**
     * desktop: the broad direct-play set; anything outside it the server
     * transcodes to H.264/AAC in `mp4` over HLS.
     */
    @Suppress("ktlint:standard:function-naming")
    fun desktop(): DeviceProfile {
        // One entry pairs every listed container with every listed audio and video codec, so any
        // combination drawn from the three lists counts as a direct-play match.
        val directPlay = listOf(
            DirectPlayProfile(
                container = DESKTOP_DIRECT_PLAY_CONTAINERS,
                audioCodec = DESKTOP_DIRECT_PLAY_AUDIO,
                videoCodec = DESKTOP_DIRECT_PLAY_VIDEO,
                type = DlnaProfileType.VIDEO,
            ),
        )
        // downloadDesktop() copies this profile and replaces only name and transcodingProfiles.
        // Edits to the direct-play or subtitle lists here therefore carry into desktop downloads
        // too.
        return DeviceProfile(
            name = "Calrolia Desktop",
            maxStreamingBitrate = DEFAULT_MAX_BITRATE,
            directPlayProfiles = directPlay,
            transcodingProfiles = listOf(
                TranscodingProfile(
                    container = "mp4",
                    type = DlnaProfileType.VIDEO,
                    videoCodec = DEFAULT_TRANSCODE_CODEC,
                    audioCodec = "aac",
                    protocol = MediaStreamProtocol.HLS,
                    estimateContentLength = false,
                    enableMpegtsM2TsMode = false,
                    transcodeSeekInfo = TranscodeSeekInfo.AUTO,
                    copyTimestamps = false,
                    context = EncodingContext.STREAMING,
                    enableSubtitlesInManifest = false,
                    minSegments = 0,
                    segmentLength = 0,
                    breakOnNonKeyFrames = false,
                    conditions = emptyList(),
                ),
            ),
            containerProfiles = emptyList(),
            codecProfiles = emptyList(),
            // Text formats are sideloaded; image formats are burned in by the server (Encode).
            subtitleProfiles = listOf(
                SubtitleProfile(format = "subrip", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "srt", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "ass", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "ssa", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "vtt", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "webvtt", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "ttml", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "dfxp", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "pgssub", method = SubtitleDeliveryMethod.ENCODE),
                SubtitleProfile(format = "dvdsub", method = SubtitleDeliveryMethod.ENCODE),
                SubtitleProfile(format = "dvbsub", method = SubtitleDeliveryMethod.ENCODE),
                SubtitleProfile(format = "vobsub", method = SubtitleDeliveryMethod.ENCODE),
            ),
        )
    }

    /**
     * android: the direct-play codecs come from the caller (the defaults cover the
     * common set); the server pulls everything else down a HLS `ts` transcode.
     */
    @Suppress("ktlint:standard:function-naming")
    fun android(
        directPlayAudioCodecs: String = ANDROID_DIRECT_PLAY_AUDIO,
        directPlayVideoCodecs: String = ANDROID_DIRECT_PLAY_VIDEO,
        transcodeVideoCodecs: String = ANDROID_TRANSCODE_VIDEO_CODEC,
    ): DeviceProfile {
        // Only the codec lists come from the caller; the container list stays fixed. Unlike
        // desktop, it leaves out avi.
        val directPlay = listOf(
            DirectPlayProfile(
                container = ANDROID_DIRECT_PLAY_CONTAINERS,
                audioCodec = directPlayAudioCodecs,
                videoCodec = directPlayVideoCodecs,
                type = DlnaProfileType.VIDEO,
            ),
        )
        // download() copies this profile and swaps out only the ts/HLS transcode. The direct-play
        // set and the subtitle list, including sideloaded pgssub, carry over unchanged.
        return DeviceProfile(
            name = "Calrolia Android",
            maxStreamingBitrate = DEFAULT_MAX_BITRATE,
            directPlayProfiles = directPlay,
            transcodingProfiles = listOf(
                TranscodingProfile(
                    container = "ts",
                    type = DlnaProfileType.VIDEO,
                    videoCodec = transcodeVideoCodecs,
                    audioCodec = TRANSCODE_AUDIO_CODEC,
                    protocol = MediaStreamProtocol.HLS,
                    estimateContentLength = false,
                    enableMpegtsM2TsMode = false,
                    transcodeSeekInfo = TranscodeSeekInfo.AUTO,
                    copyTimestamps = false,
                    context = EncodingContext.STREAMING,
                    enableSubtitlesInManifest = false,
                    minSegments = 0,
                    segmentLength = 0,
                    breakOnNonKeyFrames = false,
                    conditions = emptyList(),
                ),
            ),
            containerProfiles = emptyList(),
            codecProfiles = emptyList(),
            // As on desktop, except that pgssub is sideloaded too.
            subtitleProfiles = listOf(
                SubtitleProfile(format = "subrip", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "srt", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "ass", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "ssa", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "vtt", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "webvtt", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "ttml", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "dfxp", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "pgssub", method = SubtitleDeliveryMethod.EXTERNAL),
                SubtitleProfile(format = "dvdsub", method = SubtitleDeliveryMethod.ENCODE),
                SubtitleProfile(format = "dvbsub", method = SubtitleDeliveryMethod.ENCODE),
                SubtitleProfile(format = "vobsub", method = SubtitleDeliveryMethod.ENCODE),
            ),
        )
    }

    /**
     * The [android] profile for DOWNLOADS: the same direct-play set, but a download
     * with no direct-play match falls back to the server's progressive
     * [progressiveDownloadTranscode] instead of HLS.
     */
    fun download(
        directPlayAudioCodecs: String = ANDROID_DIRECT_PLAY_AUDIO,
        directPlayVideoCodecs: String = ANDROID_DIRECT_PLAY_VIDEO,
    ): DeviceProfile = android(directPlayAudioCodecs, directPlayVideoCodecs).copy(
        name = "Calrolia Android (download)",
        transcodingProfiles = listOf(progressiveDownloadTranscode()),
    )

    /** The [desktop] profile with the progressive download transcode. */
    @Suppress("ktlint:standard:function-naming")
    fun downloadDesktop(): DeviceProfile = desktop().copy(
        name = "Calrolia Desktop (download)",
        transcodingProfiles = listOf(progressiveDownloadTranscode()),
    )

    /**
     * The server's PROGRESSIVE HTTP (not HLS) transcode, used for downloads when
     * nothing direct-plays — a plain `.mp4` with H.264 video and AAC audio.
     */
    private fun progressiveDownloadTranscode(): TranscodingProfile = TranscodingProfile(
        container = DOWNLOAD_TRANSCODE_CONTAINER,
        type = DlnaProfileType.VIDEO,
        videoCodec = DEFAULT_TRANSCODE_CODEC,
        audioCodec = DOWNLOAD_TRANSCODE_AUDIO_CODEC,
        protocol = MediaStreamProtocol.HTTP,
        estimateContentLength = true,
        enableMpegtsM2TsMode = false,
        transcodeSeekInfo = TranscodeSeekInfo.BYTES,
        copyTimestamps = false,
        context = EncodingContext.STREAMING,
        enableSubtitlesInManifest = false,
        minSegments = 0,
        segmentLength = 0,
        breakOnNonKeyFrames = false,
        conditions = emptyList(),
    )

    /** Jellyfin's `MaxStreamingBitrate` ceiling. */
    private const val DEFAULT_MAX_BITRATE = 120_000_000

    /** The progressive-download transcode container + audio codec. */
    private const val DOWNLOAD_TRANSCODE_CONTAINER = "mp4"
    /**
     * These repeat the literal "mp4"/"aac" of the desktop HLS transcode but are separate
     * constants, so changing one pair leaves the other as it is.
     */
    private const val DOWNLOAD_TRANSCODE_AUDIO_CODEC = "aac"

    /** desktop direct-play containers. */
    private const val DESKTOP_DIRECT_PLAY_CONTAINERS = "mp4,m4v,mov,mkv,webm,ts,avi"

    /** desktop direct-play audio codecs. */
    private const val DESKTOP_DIRECT_PLAY_AUDIO =
        "aac,ac3,eac3,dts,truehd,mp3,mp2,flac,alac,opus,vorbis,pcm"

    /** desktop direct-play video codecs. */
    private const val DESKTOP_DIRECT_PLAY_VIDEO = "h264,hevc,mpeg2video,mpeg4,vp9,av1"

    /** Audio codecs of the android HLS transcode. */
    private const val TRANSCODE_AUDIO_CODEC = "aac,ac3"

    // Video codec of the desktop HLS and the download transcodes.
    private const val DEFAULT_TRANSCODE_CODEC = "h264"

    /** android direct-play containers. */
    private const val ANDROID_DIRECT_PLAY_CONTAINERS = "mp4,m4v,mov,mkv,webm,ts"

    /** Default android direct-play codecs and transcode video codec. */
    private const val ANDROID_DIRECT_PLAY_AUDIO = "aac,ac3,eac3,dts,mp3,flac,opus,vorbis,pcm"
    /**
     * This is narrower than desktop: it has no av1 video and no truehd, mp2 or alac audio. These
     * are only defaults, replaced whenever the caller passes its own strings.
     */
    private const val ANDROID_DIRECT_PLAY_VIDEO = "h264,hevc,mpeg2video,mpeg4,vp9"
    /**
     * download() never passes a third argument, and its copy replaces the HLS transcode anyway. So
     * this value never reaches a download profile.
     */
    private const val ANDROID_TRANSCODE_VIDEO_CODEC = "h264"
}
