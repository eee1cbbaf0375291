package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Only an enabled setting is stored; disabling clears the key.
 */
internal fun AppPrefs.applyVolumeNormalization(prefs: MutablePreferences, enabled: Boolean) {
    // Writing only true leaves the key either absent or true, never false.
    if (enabled) prefs[volumeNormalizationKey] = true else prefs.remove(volumeNormalizationKey)
}
