/*
 * Emits the pending funnel port set for each preferences snapshot, decoded from the stored value
 * by parsePendingFunnelPorts.
 */
package com.calrolia.tv.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun AppPrefs.pendingFunnelPortsFlow(source: Flow<Preferences>): Flow<Set<Int>> =
    source.map { parsePendingFunnelPorts(it[pendingFunnelPortsKey]) }
