package com.calrolia.tv.library

import com.calrolia.tv.data.MediaRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The wall's data owner. Loads a library's contents through [MediaRepository] and exposes them as
 * [state].
 */
class LibraryStore(
    private val repo: MediaRepository,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<LibraryUiState>(LibraryUiState.Loading)
    val state: StateFlow<LibraryUiState> = _state.asStateFlow()

    private var loadedId: String? = null
    private var loadJob: Job? = null

    /** Loads [libraryId]'s contents as posters. A no-op when [libraryId] is already the loaded one;
     *  otherwise any previous load is cancelled. */
    fun load(libraryId: String) {
        // loadedId is set before the load finishes, so a failed library is not retried by loading
        // the same id again.
        if (loadedId == libraryId) return
        loadedId = libraryId
        // Cancelled so a slower earlier load can't overwrite the newer library's state.
        loadJob?.cancel()
        loadJob = scope.launch {
            _state.value = LibraryUiState.Loading
            // runCatching also catches cancellation; rethrowing it keeps a superseded load from
            // publishing Error.
            runCatching { repo.items(libraryId).items }
                .onSuccess { _state.value = LibraryUiState.Ready(it) }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    _state.value = LibraryUiState.Error(e.message ?: "Could not load this library")
                }
        }
    }
}
