package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the trimmed stamp, or clears it when the stamp is null or blank.
 */
internal fun AppPrefs.applyRemoteDesiredSeenAt(prefs: MutablePreferences, stamp: String?) {
    // Whitespace-only input counts as blank, so "  " clears the key and " 12:00 " is stored as
    // "12:00".
    val clean = stamp?.trim()?.takeIf { it.isNotEmpty() }
    if (clean != null) prefs[remoteDesiredSeenAtKey] = clean else prefs.remove(remoteDesiredSeenAtKey)
}
