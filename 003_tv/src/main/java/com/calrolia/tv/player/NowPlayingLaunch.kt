package com.calrolia.tv.player

/**
 * Launch contract: a launch intent opens the Now-Playing dashboard by
 * carrying this Boolean extra.
 */
object NowPlayingLaunch {
    /**
     * Launchers must set exactly this key. Renaming it makes the dashboard stop opening from those
     * intents.
     */
    const val EXTRA_OPEN_NOW_PLAYING: String =
        "com.calrolia.tv.extra.OPEN_NOW_PLAYING"
}
