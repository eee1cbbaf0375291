/*
 * Handles arrow key presses in the folder grid, asking GridStep for the next cell from the last
 * focused index and the child count. A Cell result moves focus through stepGridFocus and consumes
 * the event. Stay consumes it without moving. Escape and non-arrow keys return false, leaving the
 * event unconsumed.
 */
package com.calrolia.tv.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.calrolia.tv.model.MediaCard

class FolderKeyNav(
    private val children: List<MediaCard>,
    private val focusedIndexState: MutableState<Int>,
    private val navGenState: MutableState<Int>,
    private val navTargetState: MutableState<GridTarget?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down moves focus; key-up and other event types pass through unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        val n = children.size
        val cur = focusedIndexState.value
        // The folder grid has six columns.
        val step =
            when (event.key) {
                Key.DirectionRight -> GridStep.right(cur, 6, n)
                Key.DirectionLeft -> GridStep.left(cur, 6, n)
                Key.DirectionDown -> GridStep.down(cur, 6, n)
                Key.DirectionUp -> GridStep.up(cur, 6, n)
                else -> return false
            }
        return when (step) {
            is GridStep.To.Cell -> {
                stepGridFocus(navGenState, navTargetState, step.index)
                true
            }
            GridStep.To.Stay -> true
            GridStep.To.Escape -> false
        }
    }
}
