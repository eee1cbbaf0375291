package com.calrolia.tv.source.jellyfin

/** A server plugin that supplies media segments. */
data class SegmentProvider(
    /** The plugin's name. */
    val pluginName: String,
    /** The name of the repository that carries it, or null when none is added. */
    val repositoryName: String?,
    /** The manifest that carries it, or null when no repository is added. */
    val repositoryUrl: String?,
    /** The lowest server version the plugin can run on. */
    val minimumServer: String,
) {
    /**
     * True exactly when a repository manifest must be added before install; false for
     * CHAPTER_SEGMENTS, which carries none.
     */
    val addsRepository: Boolean get() = repositoryUrl != null

    companion object {
        val INTRO_SKIPPER = SegmentProvider(
            pluginName = "Intro Skipper",
            repositoryName = "Intro Skipper",
            repositoryUrl = "https://intro-skipper.org/manifest.json",
            minimumServer = "10.11.11",
        )

        /**
         * Carries no repository, so addsRepository is false, and it accepts an older server than
         * INTRO_SKIPPER.
         */
        val CHAPTER_SEGMENTS = SegmentProvider(
            pluginName = "Chapter Segments Provider",
            repositoryName = null,
            repositoryUrl = null,
            minimumServer = "10.11",
        )

        /** Lower-case name fragments that mark a known segment provider. */
        internal val KNOWN_PROVIDER_MARKERS = listOf("intro skipper", "chapter segment", "media segment")
    }
}
