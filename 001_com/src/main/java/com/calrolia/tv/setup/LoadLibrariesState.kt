package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import com.calrolia.tv.model.Library

/**
 * Loads the libraries for the picker on the Done step. A failed load leaves [libraries]
 * null and sets [loadFailed].
 */
suspend fun loadLibrariesState(
    loadFailed: MutableState<Boolean>,
    loadLibraries: suspend () -> List<Library>,
    libraries: MutableState<List<Library>?>,
) {
    // Cleared first so an earlier failure does not stay shown during a retry.
    loadFailed.value = false
    val loaded = runCatching { loadLibraries() }.getOrNull()
    libraries.value = loaded
    // An empty list counts as loaded.
    loadFailed.value = libraries.value == null
}
