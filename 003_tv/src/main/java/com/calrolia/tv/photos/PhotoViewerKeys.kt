package com.calrolia.tv.photos

import androidx.compose.ui.input.key.Key

/**
 * The hardware translation for the photo viewer, as pure values so the mapping is under test
 * without a keyboard. The reducer works in target indices; this layer decides what each key means.
 */
object PhotoViewerKeys {

    enum class PhotoCommand {
        NEXT,
        PREVIOUS,
        FIRST,
        LAST,
        INDEX,
        SLIDESHOW,
        BACK,
        CHROME,
        NONE,
    }

    fun photoCommand(key: Key): PhotoCommand =
        when (key) {
            // The paging keys double as next and previous while a photo is showing.
            Key.DirectionRight, Key.PageDown -> PhotoCommand.NEXT
            Key.DirectionLeft, Key.PageUp -> PhotoCommand.PREVIOUS
            Key.MoveHome -> PhotoCommand.FIRST
            Key.MoveEnd -> PhotoCommand.LAST
            // From a photo, Up and Down open the grid; inside the grid, indexStep makes them move
            // a row.
            Key.DirectionUp, Key.DirectionDown -> PhotoCommand.INDEX
            Key.Enter,
            Key.NumPadEnter,
            Key.DirectionCenter,
            Key.Spacebar,
            -> PhotoCommand.SLIDESHOW
            Key.Back,
            Key.Escape,
            Key.Backspace,
            -> PhotoCommand.BACK
            else -> PhotoCommand.NONE
        }

    /**
     * The remote-friendly grid: LEFT/RIGHT move one photo, UP/DOWN move one row, and the paging
     * keys jump two rows. Any other key is not a movement.
     */
    fun indexStep(key: Key, columns: Int): Int? =
        when (key) {
            Key.DirectionRight -> 1
            Key.DirectionLeft -> -1
            Key.DirectionDown -> columns
            Key.DirectionUp -> -columns
            // With 4 columns, PageDown moves 8 photos and PageUp moves back 8.
            Key.PageDown -> columns * 2
            Key.PageUp -> -columns * 2
            else -> null
        }

    enum class IndexCommand {
        OPEN,
        BACK,
        NONE,
    }

    /**
     * The grid's own vocabulary, narrower than [photoCommand]'s. [indexStep] owns every movement
     * key; this owns only what remains once movement is ruled out.
     */
    fun indexCommand(key: Key): IndexCommand =
        when (key) {
            // These are the same confirm and back keys as photoCommand, so OK and BACK stay
            // consistent between photo and grid.
            Key.Enter,
            Key.NumPadEnter,
            Key.DirectionCenter,
            Key.Spacebar,
            -> IndexCommand.OPEN
            Key.Back,
            Key.Escape,
            Key.Backspace,
            -> IndexCommand.BACK
            else -> IndexCommand.NONE
        }
}
