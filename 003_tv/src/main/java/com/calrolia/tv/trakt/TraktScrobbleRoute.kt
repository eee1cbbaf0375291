package com.calrolia.tv.trakt

/**
 * The three scrobble routes. The enum keeps the call sites type-safe while the concrete path
 * stays in one place.
 */
enum class TraktScrobbleRoute(val path: String) {
    /**
     * Each path starts with a slash and carries no host.
     */
    START("/scrobble/start"),
    PAUSE("/scrobble/pause"),
    STOP("/scrobble/stop"),
}
