package com.calrolia.tv.settings

/**
 * The groups the Settings page is divided into, each with the header it shows.
 */
public enum class SettingsGroup(public val header: String) {
    /**
     * The header text is written out in capitals here, not taken from the constant's name.
     */
    YOUR_SERVER("YOUR SERVER"),
    AWAY_FROM_HOME("AWAY FROM HOME"),
    ADD_A_DEVICE("ADD A DEVICE"),
    OWNER_ONLY("OWNER ONLY"),
    THIS_DEVICE("THIS DEVICE"),
}
