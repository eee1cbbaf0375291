package com.calrolia.tv.library

import com.calrolia.tv.model.MediaCard

/** The loaded state of a library wall. */
sealed interface LibraryUiState {
    /**
     * Initial value, and set again when each new load starts.
     */
    data object Loading : LibraryUiState

    data class Ready(val items: List<MediaCard>) : LibraryUiState

    data class Error(val message: String) : LibraryUiState
}
