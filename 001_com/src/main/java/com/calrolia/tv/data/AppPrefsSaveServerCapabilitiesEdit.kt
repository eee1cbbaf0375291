/*
 * Stages server capability tokens into a preferences edit: an empty set removes the key, and any
 * other set is stored in ServerCapabilities' encoded form.
 */
package com.calrolia.tv.data

import androidx.datastore.preferences.core.MutablePreferences

import com.calrolia.tv.server.ServerCapabilities

internal fun AppPrefs.applyServerCapabilities(
    prefs: MutablePreferences,
    tokens: Set<String>,
) {
    if (tokens.isEmpty()) prefs.remove(serverCapabilitiesKey)
    else prefs[serverCapabilitiesKey] = ServerCapabilities.encode(tokens)
}
