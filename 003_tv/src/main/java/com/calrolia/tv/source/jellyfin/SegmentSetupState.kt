package com.calrolia.tv.source.jellyfin

/**
 * settingsLine maps every value to a sentence; SERVER_TOO_OLD always maps to null.
 */
enum class SegmentSetupState {
    /** The provider is installed. */
    READY,

    /** The server is too old for the plugins. */
    SERVER_TOO_OLD,

    /** The provider is not supported on this server. */
    PROVIDER_UNSUPPORTED,

    /** Setting up the plugin needs an administrator. */
    NEEDS_ADMIN,

    /** The plugin can be set up. */
    OFFERED,

    /** The state could not be judged. */
    UNKNOWN,
}
