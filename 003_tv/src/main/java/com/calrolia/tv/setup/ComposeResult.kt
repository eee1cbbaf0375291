package com.calrolia.tv.setup

sealed interface ComposeResult {
    data class Refused(val reasons: List<ComposeRefusal>) : ComposeResult {
        /**
         * Refusal messages are joined with a blank line between each one.
         */
        val message: String
            get() = reasons.joinToString("\n\n") { it.message }
    }

    data class Generated(
        val yaml: String,
        val serviceSnippet: String,
        val image: String,
        val configPath: String,
        val tailscaleStatePath: String,
        val mediaPath: String? = null,
    ) : ComposeResult
}
