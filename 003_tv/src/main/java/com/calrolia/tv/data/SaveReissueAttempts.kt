package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Persists the re-issue attempt count. A non-positive [attempts]
 * removes the key; any positive value writes the integer.
 */
internal suspend fun MutablePreferences.saveReissueAttempts(
    attempts: Int,
    key: Preferences.Key<Int>,
) {
    // Zero and negative counts clear the key, so any stored count is positive.
    if (attempts <= 0) {
        remove(key)
    } else {
        set(key, attempts)
    }
}
