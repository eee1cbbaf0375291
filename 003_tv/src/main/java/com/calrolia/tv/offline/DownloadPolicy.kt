package com.calrolia.tv.offline

// Pure decision logic for offline downloads: takes the chosen quality ceiling
// plus facts about the source and decides which route the download takes.
object DownloadPolicy {

    // The containers the local player can open on Android.
    val ANDROID_PLAYABLE: Set<String> = setOf("mp4", "m4v", "mov", "mkv", "webm", "ts")

    val DESKTOP_PLAYABLE: Set<String> = setOf("mp4", "m4v", "mov", "mkv", "webm", "ts", "avi")

    // Codec names a desktop player can decode.
    val DESKTOP_VIDEO_CODECS: Set<String> = setOf("h264", "hevc", "mpeg2video", "mpeg4", "vp9", "av1")
    val DESKTOP_AUDIO_CODECS: Set<String> = setOf("aac", "ac3", "eac3", "dts", "truehd", "mp3", "mp2", "flac", "alac", "opus", "vorbis", "pcm")

    // A converted file is MP4 whatever the source was.
    const val TRANSCODE_CONTAINER = "mp4"

    /**
     * Decides how [facts]'s source should be downloaded at [quality].
     *
     * A source whose container is not in [playableContainers], or whose codecs
     * are not in the given codec sets, is converted even when the chosen
     * quality has no ceiling.
     */
    fun plan(
        quality: DownloadQuality,
        facts: SourceFacts,
        playableContainers: Set<String> = ANDROID_PLAYABLE,
        playableVideoCodecs: Set<String>? = null,
        playableAudioCodecs: Set<String>? = null,
    ): DownloadPlan {
        // The name is lowercased and trimmed, so " MP4 " matches "mp4"; a null name becomes empty.
        val source = facts.container?.lowercase()?.trim().orEmpty()
        val ceiling = quality.ceilingBps

        // The container is checked before quality. An unknown or unplayable container is converted
        // even at ORIGINAL, and sourcePlayable stays false.
        if (source.isEmpty() || source !in playableContainers) {
            return transcode(
                ceiling,
                facts,
                if (source.isEmpty()) {
                    "The server did not say what kind of file this is, so Calrolia asked for one it knows it can play."
                } else {
                    "This copy is a .$source, which this device cannot open, so the server is converting it."
                },
            )
        }

        // A familiar container can still hold a codec this device cannot decode.
        val blockedCodec = unplayableCodec(facts, playableVideoCodecs, playableAudioCodecs)
        // This returns the first codec missing from its set, checking video before audio.
        if (blockedCodec != null) {
            return transcode(
                ceiling,
                facts,
                "This copy is in $blockedCodec, which this device cannot play, so the server is converting it.",
                sourcePlayable = false,
            )
        }

        // Untouched original: no ceiling, or the chosen ceiling already
        // covers the source bitrate.
        if (ceiling == null) {
            return DownloadPlan(
                route = DownloadRoute.ORIGINAL_FILE,
                ceilingBps = null,
                container = source,
                estimatedBytes = originalSize(facts),
                resumable = true,
                reason = "Taking the original file.",
            )
        }

        // A reported bitrate of zero or less falls back to one derived from size and runtime.
        val effectiveBps = facts.effectiveBitrateBps
        // A bitrate equal to the ceiling counts as within it. With no known bitrate, the file is
        // converted at the ceiling.
        if (effectiveBps != null && effectiveBps <= ceiling) {
            return DownloadPlan(
                route = DownloadRoute.ORIGINAL_FILE,
                ceilingBps = null,
                container = source,
                estimatedBytes = originalSize(facts),
                resumable = true,
                reason = "The original is already within the size you chose, so Calrolia is taking it as it is.",
            )
        }

        // The source could be opened as it is, so sourcePlayable is true; only its size exceeds
        // the ceiling.
        return transcode(
            ceiling,
            facts,
            "The original is larger than the size you chose, so the server is making a smaller copy.",
            sourcePlayable = true,
        )
    }

    /**
     * Whether the local engine can open this exact upstream copy.
     */
    fun deviceCanOpen(
        facts: SourceFacts,
        playableContainers: Set<String> = ANDROID_PLAYABLE,
        playableVideoCodecs: Set<String>? = null,
        playableAudioCodecs: Set<String>? = null,
    ): Boolean {
        val source = facts.container?.lowercase()?.trim().orEmpty()
        return source.isNotEmpty() && source in playableContainers &&
            unplayableCodec(facts, playableVideoCodecs, playableAudioCodecs) == null
    }

    // Returns the first reported codec missing from its set; a null set
    // accepts any codec.
    private fun unplayableCodec(
        facts: SourceFacts,
        playableVideoCodecs: Set<String>?,
        playableAudioCodecs: Set<String>?,
    ): String? {
        val video = facts.videoCodec?.lowercase()?.trim().orEmpty()
        // An empty or unreported codec never blocks playback.
        if (playableVideoCodecs != null && video.isNotEmpty() && video !in playableVideoCodecs) return video
        val audio = facts.audioCodec?.lowercase()?.trim().orEmpty()
        if (playableAudioCodecs != null && audio.isNotEmpty() && audio !in playableAudioCodecs) return audio
        return null
    }

    /**
     * Converted output is always MP4 and is never marked resumable.
     */
    private fun transcode(ceilingBps: Long?, facts: SourceFacts, reason: String, sourcePlayable: Boolean = false) = DownloadPlan(
        route = DownloadRoute.TRANSCODE,
        ceilingBps = ceilingBps,
        container = TRANSCODE_CONTAINER,
        estimatedBytes = transcodeSize(ceilingBps, facts),
        resumable = false,
        reason = reason,
        sourcePlayable = sourcePlayable,
    )

    /**
     * The reported size wins when positive. Otherwise bits per second times milliseconds over
     * 8_000 gives bytes, e.g. 8_000_000 × 60_000 / 8_000 = 60_000_000. The result is 0 when
     * unknown.
     */
    private fun originalSize(facts: SourceFacts): Long {
        val size = facts.sizeBytes
        if (size != null && size > 0) return size
        val bitrate = facts.bitrateBps
        if (bitrate != null) {
            if (facts.runtimeMs <= 0) return 0
            return bitrate * facts.runtimeMs / 8_000
        }
        return 0
    }

    // The target bitrate over the runtime, padded by 10%; without a ceiling
    // or a runtime the original size is used instead.
    private fun transcodeSize(ceilingBps: Long?, facts: SourceFacts): Long {
        val runtime = facts.runtimeMs
        if (ceilingBps == null || runtime <= 0) return originalSize(facts)
        // For example, 4_000_000 × 3_600_000 / 8_000 = 1_800_000_000 bytes, padded to
        // 1_980_000_000. Integer division truncates.
        return ceilingBps * runtime / 8_000 * 11 / 10
    }

    data class SourceFacts(
        val container: String?,
        val sizeBytes: Long?,
        val bitrateBps: Long?,
        val runtimeMs: Long = 0,
        // The probed video / audio codec names; null when not reported.
        val videoCodec: String? = null,
        val audioCodec: String? = null,
    ) {
        val derivedBitrateBps: Long?
            get() {
                val size = sizeBytes ?: return null
                if (runtimeMs <= 0 || size <= 0) return null
                // For example, 60_000_000 bytes over 60_000 ms gives 8_000_000 bps.
                return size * 8_000 / runtimeMs
            }

        val effectiveBitrateBps: Long?
            get() = bitrateBps?.takeIf { it > 0 } ?: derivedBitrateBps
    }
}
