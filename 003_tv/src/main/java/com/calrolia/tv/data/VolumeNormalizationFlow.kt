/*
 * Volume-normalization flag as a flow: each collect subscribes to the preferences source through a
 * collector that extracts the flag.
 */
package com.calrolia.tv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VolumeNormalizationFlow(
    private val source: Flow<Preferences>,
    private val prefs: AppPrefs,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(VolumeNormalizationCollector(collector, prefs))
    }
}
