package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Persists the wall-clock timestamp since which a re-issue is pending.
 * `null` removes the preference key.
 */
internal suspend fun MutablePreferences.saveReissuePendingSince(
    epochMillis: Long?,
    key: Preferences.Key<Long>,
) {
    // Any non-null value, including 0 or a negative millis, is stored unchanged.
    if (epochMillis == null) {
        remove(key)
    } else {
        set(key, epochMillis)
    }
}
