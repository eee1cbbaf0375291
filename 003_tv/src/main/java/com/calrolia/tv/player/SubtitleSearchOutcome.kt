package com.calrolia.tv.player

/**
 * Why a search came back the way it did. The panel words each one differently.
 */
enum class SubtitleSearchOutcome {
    /** At least one subtitle to choose from. */
    FOUND,

    /** The lookup found nothing. */
    NONE_FOUND,

    /** The item is not one this lookup works for. */
    NOT_SUPPORTED_HERE,

    /** The server does not allow this account to look for subtitles. */
    NOT_ALLOWED,

    /** Could not reach the server. */
    FAILED,
}
