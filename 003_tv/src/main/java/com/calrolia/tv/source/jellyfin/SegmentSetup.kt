package com.calrolia.tv.source.jellyfin

/** What this server does about intro skipping, and what Settings shows because of that. */
data class SegmentSetup(
    val state: SegmentSetupState,
    /** The version the server reports, if any. */
    val serverVersion: String?,
    /** A segment provider already installed, if any. */
    val installedProvider: String? = null,
    /** A provider that can be removed, if any. */
    val removableProvider: String? = null,
    val readRefused: Boolean = false,
) {
    /** The sentence Settings prints for this state, or null to say nothing at all. */
    fun settingsLine(): String? = when (state) {
        SegmentSetupState.READY -> "Ready"
        SegmentSetupState.OFFERED -> "Your server needs a plugin"
        SegmentSetupState.NEEDS_ADMIN -> "Your server needs a plugin - set it up from the PC at home"
        SegmentSetupState.PROVIDER_UNSUPPORTED -> "Needs a newer Jellyfin on your server"
        // Only UNKNOWN depends on readRefused: a refused read yields advice, any other unknown
        // state prints nothing.
        SegmentSetupState.UNKNOWN -> if (readRefused) "Ask whoever runs your server - only they can set this up" else null
        // Settings prints no line for a server too old.
        SegmentSetupState.SERVER_TOO_OLD -> null
    }
}
