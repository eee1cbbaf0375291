package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import com.calrolia.tv.player.AudioLanguagePreference

/**
 * Persists the preferred audio language. [code] is passed through
 * [AudioLanguagePreference.sanitize]; a `null` result removes the key.
 */
internal suspend fun MutablePreferences.saveAudioLanguage(
    code: String?,
    key: Preferences.Key<String>,
) {
    // Only the sanitized form is ever written; whenever sanitize yields null the key is removed
    // rather than storing the raw code.
    val sanitized = AudioLanguagePreference.sanitize(code)
    if (sanitized == null) {
        remove(key)
    } else {
        set(key, sanitized)
    }
}
