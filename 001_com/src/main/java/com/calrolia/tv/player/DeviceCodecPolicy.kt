package com.calrolia.tv.player

import org.jellyfin.sdk.model.api.DeviceProfile

/**
 * The per-device codec policy: builds the video and audio codec lists this device claims to the
 * server from the decoder MIME types found on the device. This object trusts whatever it is given.
 */
object DeviceCodecPolicy {

    // Value of MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedSimple.
    const val MPEG4_PROFILE_ADVANCED_SIMPLE = 32768

    const val MPEG4_PART2_MIME = "video/mp4v-es"

    /**
     * Optional video codecs, claimed only when the device has a hardware decoder for one of
     * their MIME types.
     */
    val VIDEO_CANDIDATES: Map<String, List<String>> = linkedMapOf(
        "vc1" to listOf("video/wvc1", "video/x-ms-wmv"),
        "vp8" to listOf("video/x-vnd.on2.vp8"),
        "av1" to listOf("video/av01"),
    )

    /**
     * Legacy codecs, emitted only when the device has any decoder for one of their MIME types.
     */
    val VIDEO_LEGACY_CANDIDATES: Map<String, List<String>> = linkedMapOf(
        "mpeg2video" to listOf("video/mpeg2"),
        "mpeg4" to listOf("video/mp4v-es"),
    )

    /** Baseline codecs that are always claimed, whatever the decoder map holds. */
    val VIDEO_FLOOR = listOf("h264", "hevc", "vp9")

    /** A decoder map without this MIME type is treated as incomplete. */
    private const val VIDEO_LIST_PROOF = "video/avc"

    /** Audio codecs and the decoder MIME types that prove each one can be decoded. */
    val AUDIO_CANDIDATES: Map<String, List<String>> = linkedMapOf(
        "aac" to listOf("audio/mp4a-latm"),
        "mp3" to listOf("audio/mpeg"),
        "ac3" to listOf("audio/ac3"),
        "eac3" to listOf("audio/eac3", "audio/eac3-joc"),
        "dts" to listOf("audio/vnd.dts", "audio/vnd.dts.hd"),
        "truehd" to listOf("audio/true-hd", "audio/mlp"),
        "flac" to listOf("audio/flac"),
        "opus" to listOf("audio/opus"),
        "vorbis" to listOf("audio/vorbis"),
    )

    /** The audio list used when the decoder map does not show an AAC decoder. */
    const val AUDIO_FALLBACK = "aac,mp3,flac,opus,vorbis,pcm"

    /**
     * Not in AUDIO_CANDIDATES, so no decoder MIME type can add it, and the derived list always
     * gets it appended.
     */
    private const val PCM = "pcm"

    /**
     * The video list claimed in full when the decoder map is incomplete; otherwise only the
     * [VIDEO_FLOOR] entries and the decodable legacy codecs are kept, in this order.
     */
    val VIDEO_BASELINE = listOf("h264", "hevc", "mpeg2video", "mpeg4", "vp9")

    const val TRANSCODE_VIDEO_BASE = "h264"

    /**
     * The video codec list for a transcode: mpeg4 is added only when the device reports Advanced
     * Simple Profile and the server reports `mpeg4-copy`.
     */
    fun transcodeVideoCsv(mpeg4Profiles: Collection<Int>, serverCapabilities: Set<String>): String =
        if (MPEG4_PROFILE_ADVANCED_SIMPLE in mpeg4Profiles && "mpeg4-copy" in serverCapabilities) {
            "$TRANSCODE_VIDEO_BASE,mpeg4"
        } else {
            // Missing either the profile or the capability gives plain "h264".
            TRANSCODE_VIDEO_BASE
        }

    /**
     * Returns a supplier of the profile to negotiate with: the launch profile itself, or a copy
     * whose h264 transcoding profiles carry the [transcodeVideoCsv] list. The server
     * capabilities are read each time the supplier is invoked.
     */
    fun claimAtNegotiation(
        launchProfile: DeviceProfile,
        mpeg4Profiles: Collection<Int>,
        serverCapabilities: () -> Set<String>,
    ): () -> DeviceProfile = {
        val csv = transcodeVideoCsv(mpeg4Profiles, serverCapabilities())
        if (csv == TRANSCODE_VIDEO_BASE) {
            launchProfile // the common case: hand back the launch object
        } else {
            // Only transcoding profiles whose videoCodec is exactly "h264" are rewritten, e.g. to
            // "h264,mpeg4", and the others are kept as they are.
            launchProfile.copy(
                transcodingProfiles = launchProfile.transcodingProfiles.map { profile ->
                    if (profile.videoCodec == TRANSCODE_VIDEO_BASE) profile.copy(videoCodec = csv) else profile
                },
            )
        }
    }

    /**
     * @param hardwareDecoderMimes MIME types with a *hardware* decoder.
     * @param decoderMimes MIME types with any decoder.
     * @return the video codec CSV; when no AVC decoder is listed, the whole [VIDEO_BASELINE]
     *   plus the hardware-decodable [VIDEO_CANDIDATES].
     */
    fun videoCsv(
        hardwareDecoderMimes: Set<String>,
        decoderMimes: Set<String> = emptySet(),
    ): String {
        // Lowercasing lets MIME types reported in any case match the lowercase tables.
        val hardware = hardwareDecoderMimes.map(String::lowercase).toSet()
        // Every decoder counts here, software or hardware.
        val decodable = decoderMimes.map(String::lowercase).toSet() + hardware
        // Optional codecs need a hardware decoder.
        val added = VIDEO_CANDIDATES.filterValues { mimes -> mimes.any { it in hardware } }.keys
        // Without an AVC decoder the map counts as incomplete, so empty sets give
        // "h264,hevc,mpeg2video,mpeg4,vp9" plus any hardware candidates.
        if (VIDEO_LIST_PROOF !in decodable) return (VIDEO_BASELINE + added).joinToString(",")

        // Legacy codecs need only some decoder.
        val legacy = VIDEO_LEGACY_CANDIDATES
            .filterValues { mimes -> mimes.any { it in decodable } }
            .keys
        // Filtering VIDEO_BASELINE keeps its order, with optional codecs after it, so
        // {"video/avc"} alone gives "h264,hevc,vp9".
        return (VIDEO_BASELINE.filter { it in VIDEO_FLOOR || it in legacy } + added)
            .joinToString(",")
    }

    /**
     * @param passthroughCodecs Jellyfin codec names the device can pass through as a bitstream.
     *   A codec in that set is claimed even without a decoder.
     */
    fun audioCsv(
        decoderMimes: Set<String>,
        passthroughCodecs: Set<String> = emptySet(),
    ): String {
        val lowered = decoderMimes.map(String::lowercase).toSet()
        // A codec counts as decodable when any one of its MIME types has a decoder, e.g.
        // "audio/mlp" alone is enough for truehd.
        val decodable = AUDIO_CANDIDATES
            .filterValues { mimes -> mimes.any { it in lowered } }.keys
        // Passthrough names outside AUDIO_CANDIDATES are dropped, and a passthrough "aac" also
        // satisfies the AAC check below.
        val passthrough = passthroughCodecs.map(String::lowercase).toSet()
            .intersect(AUDIO_CANDIDATES.keys)
        val supported = AUDIO_CANDIDATES.keys
            .filter { it in decodable || it in passthrough }
        // Without AAC the decoder map is not trusted and the fallback list is used.
        // PCM is always appended to the derived list.
        if ("aac" !in supported) return AUDIO_FALLBACK
        // Order follows AUDIO_CANDIDATES, not the input, so "audio/ac3" plus "audio/mp4a-latm"
        // gives "aac,ac3,pcm".
        return (supported + PCM).joinToString(",")
    }
}
