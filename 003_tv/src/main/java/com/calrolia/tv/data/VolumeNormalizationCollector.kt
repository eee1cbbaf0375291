/*
 * Maps each preferences snapshot to the volume-normalization flag and forwards it downstream,
 * emitting false while the key is unset.
 */
package com.calrolia.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VolumeNormalizationCollector(
    private val downstream: FlowCollector<Boolean>,
    private val prefs: AppPrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[prefs.volumeNormalizationKey] ?: false)
    }
}
