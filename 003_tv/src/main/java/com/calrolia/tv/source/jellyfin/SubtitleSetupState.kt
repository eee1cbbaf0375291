package com.calrolia.tv.source.jellyfin

/**
 * Whether subtitle fetching is available, and if not, why.
 */
enum class SubtitleSetupState {
    /** Permission on, a provider installed - fetch may proceed. */
    READY,

    /** Editing forbidden for this account. */
    PERMISSION_OFF,

    /** Permitted, but no provider plugin is installed. */
    NO_PROVIDER,

    /** The setup could not be determined. */
    UNKNOWN,
}
