/*
 * Builds the two DeviceProfile values the server uses to decide, for each title, whether a client
 * can play the file as is or needs a transcode. Each call returns a new profile, and the two share
 * no state. Desktop direct-plays only h264 video in mp4, m4v or mov. Android accepts more
 * containers and video codecs, and takes its direct-play audio list as a parameter. When direct
 * play fails, desktop transcodes to an h264/aac mp4 over HLS, and Android to ts with h264 and aac
 * or ac3. Text subtitles go external on both. Desktop burns in all four image formats, while
 * Android delivers pgssub externally and burns in only the other three.
 */
package com.calrolia.tv.data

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
 * Device profiles sent to the server, telling it what each client can
 * play without help and what to transcode to otherwise.
 */
object PlaybackProfiles {

    /**
     * A file direct-plays here only if its container, video codec and audio codec all appear in
     * the single DirectPlayProfile. For example, an mkv with h264 video fails on the container. An
     * mp4 with h264 and dts audio fails on the audio list. In both cases the server is left to
     * stream or transcode, and the transcode target is the HLS profile below. Container, codec and
     * transcoding conditions are all empty, so this profile sets no resolution or level limits of
     * its own. The 120_000_000 cap is the profile's ceiling; PlaybackInfoRequests.forResolve sends
     * its own maxStreamingBitrate alongside this profile.
     */
    fun desktop(): DeviceProfile = DeviceProfile(
        name = "Calrolia Desktop",
        maxStreamingBitrate = 120_000_000,

        directPlayProfiles = listOf(
            DirectPlayProfile(
                container = "mp4,m4v,mov",
                audioCodec = "aac,ac3,eac3,mp3",
                videoCodec = "h264",
                type = DlnaProfileType.VIDEO,
            ),
        ),
        transcodingProfiles = listOf(
            // Only used when the file can't be direct-played: re-encoded
            // to h264 over HLS.
            TranscodingProfile(
                container = "mp4",
                type = DlnaProfileType.VIDEO,
                videoCodec = "h264",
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
        subtitleProfiles = listOf(
            SubtitleProfile("subrip", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("srt", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("ass", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("ssa", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("vtt", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("webvtt", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("ttml", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("dfxp", SubtitleDeliveryMethod.EXTERNAL),
            // Image subs have no text to extract, so they're burned in -
            // which makes one a reason to transcode the whole stream.
            SubtitleProfile("pgssub", SubtitleDeliveryMethod.ENCODE),
            SubtitleProfile("dvdsub", SubtitleDeliveryMethod.ENCODE),
            SubtitleProfile("dvbsub", SubtitleDeliveryMethod.ENCODE),
            SubtitleProfile("vobsub", SubtitleDeliveryMethod.ENCODE),
        ),
    )

    /**
     * Profile for the Android client.
     *
     * [directPlayAudioCodecs] is the comma-separated list of audio codecs
     * declared as direct-playable.
     */
    fun android(directPlayAudioCodecs: String = "aac,ac3,eac3,dts,mp3,flac,opus,vorbis,pcm"): DeviceProfile = DeviceProfile(
        name = "Calrolia Android",
        maxStreamingBitrate = 120_000_000,

        directPlayProfiles = listOf(
            DirectPlayProfile(
                container = "mp4,m4v,mov,mkv,webm,ts",
                audioCodec = directPlayAudioCodecs,
                videoCodec = "h264,hevc,mpeg2video,mpeg4,vp9",
                type = DlnaProfileType.VIDEO,
            ),
        ),
        transcodingProfiles = listOf(
            TranscodingProfile(
                container = "ts",
                type = DlnaProfileType.VIDEO,
                videoCodec = "h264",
                audioCodec = "aac,ac3",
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
        subtitleProfiles = listOf(
            SubtitleProfile("subrip", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("srt", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("ass", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("ssa", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("vtt", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("webvtt", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("ttml", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("dfxp", SubtitleDeliveryMethod.EXTERNAL),
            SubtitleProfile("pgssub", SubtitleDeliveryMethod.EXTERNAL),
            // Image subs have no text to extract, so they're burned in
            // - which makes one a reason to transcode the whole stream.
            SubtitleProfile("dvdsub", SubtitleDeliveryMethod.ENCODE),
            SubtitleProfile("dvbsub", SubtitleDeliveryMethod.ENCODE),
            SubtitleProfile("vobsub", SubtitleDeliveryMethod.ENCODE),
        ),
    )
}
