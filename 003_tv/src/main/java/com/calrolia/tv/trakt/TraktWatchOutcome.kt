package com.calrolia.tv.trakt

/**
 * The watch outcome a progress percent resolves to. [TraktScrobble.outcomeOf] maps a percent
 * to one of these.
 */
enum class TraktWatchOutcome {
    /** `p < 1`. */
    IGNORED,

    /** `1 <= p <= 80`. */
    PAUSED,

    /** `p > 80`. */
    WATCHED,
}
