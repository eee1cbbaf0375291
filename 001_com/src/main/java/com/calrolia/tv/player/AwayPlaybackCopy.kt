package com.calrolia.tv.player

/**
 * The "you're watching this way" status line. Plain language, no technical jargon.
 *
 * Two signals feed it:
 *  - [steppedDown] / loweredAtStart: playback is running at a lower quality, either because it
 *    stepped down while playing or because a lower quality was picked at launch.
 *  - [remoteViewers]: how many players are watching away from home.
 *
 * Returns null when neither signal is present, so callers render nothing.
 */
object AwayPlaybackCopy {

    fun statusLine(steppedDown: Boolean, loweredAtStart: Boolean, remoteViewers: Int?): String? {
        // Stepping down mid-play and having picked a lower quality at launch both report as
        // "playing at a lower quality".
        val parts = listOfNotNull(
            STEPPED_DOWN.takeIf { steppedDown || loweredAtStart },
            awayViewers(remoteViewers),
        )
        if (parts.isEmpty()) return null
        // Each part gets its own period, e.g. steppedDown with 3 viewers gives "Playing at a lower
        // quality for your connection. You and 2 others are watching away from home."
        return parts.joinToString(" ") { "$it." }
    }

    const val STEPPED_DOWN = "Playing at a lower quality for your connection"

    fun awayViewers(count: Int?): String? {
        // A null, zero, negative or 1 count gives no line, since one viewer is only this user.
        if (count == null || count < 2) return null
        // Don't count this user's own device in the "others" figure.
        return if (count == 2) {
            "You and 1 other person are watching away from home"
        } else {
            "You and ${count - 1} others are watching away from home"
        }
    }
}
