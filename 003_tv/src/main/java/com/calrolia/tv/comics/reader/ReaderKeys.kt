package com.calrolia.tv.comics.reader

import androidx.compose.ui.input.key.Key

/**
 * Key mapping for the reader surfaces.
 */
object ReaderKeys {
    enum class PageCommand { NEXT, PREVIOUS, FIRST, LAST, GRID, BACK, NONE }

    /**
     * What a key does while a page is shown.
     */
    fun pageCommand(key: Key): PageCommand = when (key) {
        Key.DirectionRight, Key.PageDown -> PageCommand.NEXT
        Key.DirectionLeft, Key.PageUp -> PageCommand.PREVIOUS
        Key.MoveHome -> PageCommand.FIRST
        Key.MoveEnd -> PageCommand.LAST
        // Up and down leave the page for the grid instead of moving pages.
        Key.DirectionUp, Key.DirectionDown -> PageCommand.GRID
        Key.Back, Key.Escape, Key.Backspace -> PageCommand.BACK
        else -> PageCommand.NONE
    }

    /**
     * What the grid does with a key.
     */
    enum class GridCommand { OPEN, BACK, NONE }

    /**
     * The index delta a key moves the grid selection by, with [columns]
     * cells per row; null for keys that do not move it.
     */
    fun gridStep(key: Key, columns: Int): Int? = when (key) {
        Key.DirectionRight -> 1
        Key.DirectionLeft -> -1
        // Vertical moves shift the index by a whole row because cells run row by row.
        Key.DirectionDown -> columns
        Key.DirectionUp -> -columns
        // Page keys move two rows.
        Key.PageDown -> columns * 2
        Key.PageUp -> -columns * 2
        else -> null
    }

    fun gridCommand(key: Key): GridCommand = when (key) {
        Key.Enter, Key.NumPadEnter, Key.DirectionCenter, Key.Spacebar -> GridCommand.OPEN
        // The same keys as BACK in pageCommand, so both surfaces leave the same way.
        Key.Back, Key.Escape, Key.Backspace -> GridCommand.BACK
        else -> GridCommand.NONE
    }

    /**
     * The selection after [step], held inside 0 until pageCount - 1. A
     * direction that has nowhere to go keeps the focus on the edge rather
     * than wrapping. With no pages the selection is 0.
     */
    fun stepTo(selected: Int, step: Int, pageCount: Int): Int {
        // Also keeps coerceIn from throwing, since pageCount - 1 would fall below its lower bound.
        if (pageCount <= 0) return 0
        // Example: with 10 pages, 8 plus 6 stops at 9 and 2 minus 6 stops at 0.
        return (selected + step).coerceIn(0, pageCount - 1)
    }
}
