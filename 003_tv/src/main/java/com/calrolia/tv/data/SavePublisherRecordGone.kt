package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Persists the home-server id whose publisher record is gone.
 * Trimmed; blank input removes the key.
 */
internal suspend fun MutablePreferences.savePublisherRecordGone(
    homeServerId: String?,
    key: Preferences.Key<String>,
) {
    // Surrounding whitespace is dropped before storing, so " abc " saves "abc"; whitespace-only
    // input clears the key.
    val trimmed = homeServerId?.trim()?.takeIf { it.isNotEmpty() }
    if (trimmed != null) {
        set(key, trimmed)
    } else {
        remove(key)
    }
}
