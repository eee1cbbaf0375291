/*
 * Library screen states: loading, ready with cards, or failed with a message.
 */
package com.calrolia.tv.library

import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.PageSection

sealed interface LibraryUiState {
    data object Loading : LibraryUiState
    /**
     * Sections default to empty.
     */
    data class Ready(
        val items: List<MediaCard>,
        val sections: List<PageSection> = emptyList()
    ) : LibraryUiState
    data class Error(val message: String) : LibraryUiState
}
