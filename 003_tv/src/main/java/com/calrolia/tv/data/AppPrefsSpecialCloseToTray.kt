/*
 * Maps each preferences snapshot to the close-to-tray flag, which reads false while the key is
 * unset.
 */
package com.calrolia.tv.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun AppPrefs.closeToTrayFlow(source: Flow<Preferences>): Flow<Boolean> =
    source.map { it[closeToTrayKey] ?: false }
