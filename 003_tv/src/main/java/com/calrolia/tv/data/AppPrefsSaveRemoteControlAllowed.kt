package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Only a denial is stored; allowing remote control clears the flag.
 */
internal fun AppPrefs.applyRemoteControlAllowed(prefs: MutablePreferences, allowed: Boolean) {
    // Removing rather than writing false means this key only ever holds true or is absent.
    if (allowed) prefs.remove(remoteControlDeniedKey) else prefs[remoteControlDeniedKey] = true
}
