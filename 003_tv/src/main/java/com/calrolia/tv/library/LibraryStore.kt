/*
 * Fetches one library's items on the given scope and publishes them through a state flow that
 * starts at Loading, then moves to Ready or Error. Each load call records the requested id,
 * returns at once on a repeat of it, and cancels the earlier job before launching a new one.
 */
package com.calrolia.tv.library

import com.calrolia.tv.source.MediaCatalog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads one library's items from [MediaCatalog] and exposes the result as [LibraryUiState].
 */
class LibraryStore(
    private val repo: MediaCatalog,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<LibraryUiState>(LibraryUiState.Loading)
    val state: StateFlow<LibraryUiState> = _state.asStateFlow()

    private var loadedId: String? = null
    private var loadJob: Job? = null

    /** Loads [libraryId]'s items, unless it is already the loaded library; cancels any earlier load. */
    fun load(libraryId: String) {
        // Checking before assigning means a second call with the same id starts no second fetch.
        if (loadedId == libraryId) return
        loadedId = libraryId
        loadJob?.cancel()
        loadJob = scope.launch {
            _state.value = LibraryUiState.Loading
            runCatching { repo.items(libraryId).items }
                .onSuccess { _state.value = LibraryUiState.Ready(it) }
                .onFailure {
                    // runCatching also catches the cancellation of a replaced load, and rethrowing
                    // it keeps that job from writing Error over the newer load's state.
                    if (it is CancellationException) throw it
                    _state.value = LibraryUiState.Error(it.message ?: "Could not load this library")
                }
        }
    }
}
