package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Persists the remembered member id. Trimmed; blank input removes
 * the key.
 */
internal suspend fun MutablePreferences.saveRememberedMemberId(
    memberId: String?,
    key: Preferences.Key<String>,
) {
    // Trimming precedes the emptiness test, so " " clears the key and " id7 " stores "id7".
    val trimmed = memberId?.trim()?.takeIf { it.isNotEmpty() }
    if (trimmed == null) {
        remove(key)
    } else {
        set(key, trimmed)
    }
}
