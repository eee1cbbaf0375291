package com.calrolia.tv.source.jellyfin

/**
 * What one account + server combination can do about missing subtitles.
 *
 * state drives both the gate and [settingsLine] copy.
 */
data class SubtitleSetup(
    val state: SubtitleSetupState,
    /** The provider to search with, if one is installed. */
    val installedProvider: String? = null,
    val canInstall: Boolean = false,
) {
    /** This account may fetch subs against this server. */
    val mayFetch get() =
        state == SubtitleSetupState.READY

    /**
     * The line shown for this setup. Null means say nothing
     * (SubtitleSetupState.UNKNOWN).
     */
    fun settingsLine(): String? =
        when (state) {
            SubtitleSetupState.READY -> "Ready"
            SubtitleSetupState.PERMISSION_OFF ->
                "Ask whoever runs your server to allow subtitle editing for this account"
            // Both texts open the same way; only when canInstall is false is the hint about
            // setting it up elsewhere added.
            SubtitleSetupState.NO_PROVIDER ->
                if (canInstall) "Your server has no subtitle service yet"
                else "Your server has no subtitle service yet - set it up " +
                    "from the PC at home"
            // Null tells callers to show no line at all rather than guess a reason.
            SubtitleSetupState.UNKNOWN -> null
        }
}
