package com.calrolia.tv.settings

/** The settings hub's pages.
 *
 *  Pure Kotlin, no Android or Compose types. */
enum class SettingsPage {
    /**
     * Top-level order comes from SettingsIa.TOP_LEVEL, not from declaration order here.
     */
    YOUR_SERVER,
    AWAY_FROM_HOME,
    PLAYBACK,
    DOWNLOADS,
    LIBRARY_AND_MENU,
    CALROLIA_ACCOUNT,
    SERVER_ADMINISTRATION,
    THIS_DEVICE,
}
