package com.calrolia.tv.player

/**
 * The one phrase an audio track is named by:
 *   English - Dolby Digital 5.1 - Default
 *
 * Built from the language, the cleaned title, the channel count and the default flag.
 * The language is a real name only when the code is known to [AudioLanguages]; otherwise
 * the cleaned title leads, and failing that a numbered "Audio track" placeholder.
 */
object AudioTrackLabel {
    /**
     * The label a track is shown by. [ordinal] is the track's zero-based position,
     * used only when neither a language name nor a usable title is available.
     */
    fun of(track: AudioStreamTrack, ordinal: Int): String {
        // Null unless the code is known to AudioLanguages, so an unknown code never becomes the
        // label's lead word.
        val language = AudioLanguages.name(track.language)
        val title = cleanTitle(track.title, track.language)
        return buildList {
            // The placeholder counts from one, so ordinal 0 reads "Audio track 1".
            add(language ?: title ?: "Audio track ${ordinal + 1}")
            // The title is added again only when the language led; otherwise it is already the
            // lead word and would appear twice.
            if (language != null && title != null) {
                add(title)
            }
            channelWord(track.channels)?.let(::add)
            if (track.isDefault) add("Default")
        }.joinToString(" - ")
    }

    /**
     * The word for a channel count, in the layout people say it in. Only counts with a
     * layout do - mono, stereo and the surround layouts - so the rarer counts show no
     * word rather than a wrong one. The subwoofer is not counted, which is why it reads
     * "5.1" from six channels and "7.1" from eight.
     */
    fun channelWord(channels: Int?): String? = when (channels) {
        1 -> "Mono"
        2 -> "Stereo"
        3 -> "2.1"
        6 -> "5.1"
        7 -> "6.1"
        8 -> "7.1"
        else -> null
    }

    private val CODEC_PHRASES = listOf(
        Regex("""(?i)\bdolby\s+digital(\s+plus)?\b"""),
        Regex("""(?i)\bdolby\s+(atmos|surround|pro\s+logic(\s+ii)?)\b"""),
        Regex("""(?i)\bdts[\s:-]*(hd|x|es)?(\s*(ma|hra|master\s+audio|high\s+resolution))?\b"""),
        Regex("""(?i)\btrue\s*hd\b"""),
        Regex("""(?i)\be-?ac-?3\b"""),
        Regex("""(?i)\bac-?3\b"""),
        Regex("""(?i)\b\d+([.,]\d+)?\s*(kbps|kb/s|mbps|mb/s|khz|hz|bits?|ch)\b"""),
    )

    private val CODEC_WORDS = setOf(
        "aac", "he-aac", "heaac", "ac3", "eac3", "dts", "truehd", "atmos", "flac", "alac",
        "mp3", "mp2", "opus", "vorbis", "pcm", "lpcm", "wma", "dd", "dd+", "ddp",
        "dolby", "ma", "hra", "mlp", "amr", "aac-lc", "lc", "surround",
        "kbps", "kb", "mbps", "khz", "hz", "bit", "bits", "ch", "channels",
        "default",
    )

    private val BITRATE = Regex("""\d+([.,]\d+)?\s*(kbps|kb/s|mbps|khz|hz|bit|bits)""")
    private val LAYOUT = Regex("""(\d[.]\d(ch)?|\d+\s*ch|stereo|mono)""")

    /**
     * A dot is not a separator, so "5.1" stays one word and LAYOUT can match it whole.
     */
    private val SEPARATORS = Regex("""[\s\-/|(),\[\]:;+_]+""")

    /**
     * What a stream's title is saying once the codec, the bitrate, the layout and the
     * language have been taken out - or null, when that is all it was saying. A title
     * such as "Dolby Digital 448kbps 5.1" yields null; a title like "Theatrical Cut"
     * survives.
     */
    fun cleanTitle(title: String?, languageCode: String?): String? {
        if (title.isNullOrBlank()) return null
        var working = title.trim()
        // Multi-word phrases go first, before splitting leaves pieces like "digital" that
        // CODEC_WORDS does not hold. A space replaces each phrase so the words beside it do not
        // run together.
        for (pattern in CODEC_PHRASES) working = working.replace(pattern, " ")
        val languageName = AudioLanguages.name(languageCode)
        // For "Dolby Digital 448kbps 5.1", the phrases remove "Dolby Digital" and "448kbps", and
        // LAYOUT drops "5.1", leaving nothing.
        val kept = working.split(SEPARATORS)
            .map { it.trim() }
            .filter { word ->
                word.isNotEmpty() &&
                    word.lowercase() !in CODEC_WORDS &&
                    !word.lowercase().matches(BITRATE) &&
                    !word.lowercase().matches(LAYOUT) &&
                    (languageName == null || word.lowercase() != languageName.lowercase()) &&
                    !(word.lowercase().length == 3 && languageCode != null &&
                        AudioLanguages.same(word.lowercase(), languageCode))
            }
        // An empty result becomes null so [of] falls back to the language or the placeholder.
        return kept.joinToString(" ").trim().ifEmpty { null }
    }
}
