package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Persists the publisher record id for a home server. Trimmed;
 * blank input removes the key.
 */
internal suspend fun MutablePreferences.savePublisherRecordId(
    homeServerId: String?,
    key: Preferences.Key<String>,
) {
    // Null, empty and whitespace-only ids all remove the key; an empty string is never stored.
    val trimmed = homeServerId?.trim()?.takeIf { it.isNotEmpty() }
    if (trimmed != null) {
        set(key, trimmed)
    } else {
        remove(key)
    }
}
