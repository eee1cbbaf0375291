/*
 * Stages the remote link memory string into a preferences edit, removing the key when the string
 * is empty.
 */
package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun AppPrefs.applyRemoteLinkMemory(
    prefs: MutablePreferences,
    encoded: String,
) {
    if (encoded.isEmpty()) prefs.remove(remoteLinkMemoryKey)
    else prefs[remoteLinkMemoryKey] = encoded
}
