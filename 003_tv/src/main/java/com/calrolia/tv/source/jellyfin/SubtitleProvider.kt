package com.calrolia.tv.source.jellyfin

/**
 * A server-side plugin that can fetch subtitles.
 */
data class SubtitleProvider(val pluginName: String) {
    companion object {
        /**
         * Data class equality compares only pluginName, so any SubtitleProvider named exactly
         * "Open Subtitles" equals this one.
         */
        val OPEN_SUBTITLES = SubtitleProvider("Open Subtitles")

        /**
         * Lower-case name fragments of plugins known to provide subtitles.
         */
        internal val KNOWN_PROVIDER_MARKERS = listOf(
            "open subtitles",
            "opensubtitles",
            "subdl",
            "gestdown",
            "addic7ed",
            "subbuzz",
        )
    }
}
