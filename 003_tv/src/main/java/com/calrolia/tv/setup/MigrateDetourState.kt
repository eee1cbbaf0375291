package com.calrolia.tv.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Carries the Migrate-existing detour's state: [active] while the detour is
 * taken, [answered] once its question has been answered.
 *
 * [onBack] is the back routing registered for the detour branch; by default
 * it consumes nothing. [back] exposes it to the back dispatch.
 */
class MigrateDetourState {
    /**
     * Compose state, so readers recompose when these flip.
     */
    var active: Boolean by mutableStateOf(false)
    var answered: Boolean by mutableStateOf(false)
    /**
     * Plain field, not state: replacing it triggers no recomposition. The default returns false,
     * so back falls through.
     */
    var onBack: () -> Boolean = { false }

    /**
     * Dispatches a back press to the registered branch handler; returns true
     * when the press was consumed.
     */
    fun back(): Boolean = onBack()
}
