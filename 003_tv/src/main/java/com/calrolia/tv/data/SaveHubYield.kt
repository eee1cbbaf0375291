package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Persists the Hub yield value. Whitespace-trim + remove-when-blank
 * keeps the prefs slot from holding a stray empty value.
 */
internal suspend fun MutablePreferences.saveHubYield(
    value: String?,
    key: Preferences.Key<String>,
) {
    // Trimming runs before the emptiness check, so whitespace-only input such as "  " also removes
    // the key.
    val trimmed = value?.trim()?.takeIf { it.isNotEmpty() }
    if (trimmed != null) {
        set(key, trimmed)
    } else {
        remove(key)
    }
}
