package com.calrolia.tv.setup

sealed interface CalroliaComposeResult {
    data class Generated(
        val yaml: String,
        val image: String,
        val dataPath: String,
        val mediaMounts: List<MediaMount>,
        val mediaMountsEnv: String,
        val publishedPort: Int?,
        val anywhere: AnywhereService? = null,
    ) : CalroliaComposeResult

    /**
     * Holds every reason, so the user can see all problems at once.
     */
    data class Refused(val reasons: List<CalroliaComposeRefusal>) : CalroliaComposeResult {
        /**
         * Messages are separated by a blank line; an empty list gives an empty message.
         */
        val message: String get() = reasons.joinToString("\n\n") { it.message }
    }
}
