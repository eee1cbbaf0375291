package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Persists a [Set] of pending funnel ports as a sorted, comma-separated
 * string. Empty set ‚áí remove the key entirely.
 */
internal suspend fun MutablePreferences.savePendingFunnelPorts(
    ports: Set<Int>,
    key: Preferences.Key<String>,
) {
    // Sorting makes the stored text order-independent: {443, 80} and {80, 443} both save "80,443".
    if (ports.isEmpty()) {
        remove(key)
    } else {
        set(key, ports.sorted().joinToString(","))
    }
}
