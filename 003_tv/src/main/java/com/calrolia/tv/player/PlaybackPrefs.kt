package com.calrolia.tv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Device-local playback preferences, held as Compose state so the controls react.
 */
object PlaybackPrefs {
    /** Jump past intro/credits when announced. */
    var skipPrompts by mutableStateOf(true)

    /**
     * Play the next file in the folder automatically when the current one ends. Off by default.
     */
    var autoPlayNext by mutableStateOf(false)

    /**
     * The user's preferred audio language code, or null to follow the device language.
     */
    var audioLanguage by mutableStateOf<String?>(null)

    /**
     * Language code from the device locale ("fr", "es", ...), used as the "follow device" default.
     */
    var deviceLanguage by mutableStateOf("en")

    /**
     * The language code that track resolution matches against, as resolved by
     * [AudioLanguagePreference.effective] from the user's override and the device default.
     */
    fun effectiveAudioLanguage(): String? =
        AudioLanguagePreference.effective(audioLanguage, deviceLanguage)
}
