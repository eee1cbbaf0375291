package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Writes the Favorites row flag: `enabled=true` stores `true`,
 * otherwise the key is removed.
 */
internal suspend fun MutablePreferences.saveFavoritesRowEnabled(
    enabled: Boolean,
    key: Preferences.Key<Boolean>,
) {
    if (enabled) {
        set(key, true)
    } else {
        // Only true is ever written; a false input leaves the key absent.
        remove(key)
    }
}
