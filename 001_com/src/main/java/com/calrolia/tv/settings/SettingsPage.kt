/*
 * Names each settings destination; SettingsIa titles, groups and orders them, and SettingsNav
 * holds the open one.
 */
package com.calrolia.tv.settings

/** One settings destination. */
enum class SettingsPage {
    YOUR_SERVER,
    PLAYBACK,
    LIBRARY_AND_MENU,
    AWAY_FROM_HOME,
    CALROLIA_ACCOUNT,
    QUICK_CONNECT,
    PAIR_A_DEVICE,
    SERVER_ADMINISTRATION,
    DOWNLOADS,
    THIS_DEVICE,
}
