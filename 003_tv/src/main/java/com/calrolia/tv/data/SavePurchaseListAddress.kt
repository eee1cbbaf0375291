package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Persists the purchase list address. Trimmed; null or blank input
 * removes the key.
 */
internal suspend fun MutablePreferences.savePurchaseListAddress(
    address: String?,
    key: Preferences.Key<String>,
) {
    val trimmed = address?.trim()
    // A null address and one that trims to empty both land here, so either clears the key.
    if (trimmed.isNullOrBlank()) {
        remove(key)
    } else {
        set(key, trimmed)
    }
}
