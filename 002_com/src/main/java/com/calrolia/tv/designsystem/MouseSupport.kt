package com.calrolia.tv.designsystem

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Mouse support alongside D-pad focus.
 *
 * [trackPointerActivity] observes pointer MOVEMENT in the initial pass without consuming the
 * events, so child hover/click modifiers still receive them.
 *
 * [hoverFocus] rests focus on the element under the pointer, but only while the pointer has
 * *recently* moved ([PointerActivity]), so focus is never requested without real pointer motion.
 */

private const val HOVER_FRESH_MS = 1_500L

fun Modifier.trackPointerActivity(
    onMove: () -> Unit = {},
): Modifier = pointerInput(Unit) {
    // The first Move only records a position, so it never counts as motion.
    var lastPos: Offset? = null
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type == PointerEventType.Move) {
                val change = event.changes.firstOrNull() ?: continue
                val pos = change.position
                // Ignore moves of 1 px or less.
                val moved = lastPos?.let { (pos - it).getDistanceSquared() > 1f } == true
                // This updates even after a step too small to count, so a steady drift of 1 px per
                // event never registers as movement.
                lastPos = pos
                if (moved) {
                    PointerActivity.poke()
                    onMove()
                }
            }
        }
    }
}

fun Modifier.hoverFocus(requester: FocusRequester): Modifier = pointerInput(requester) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // Only Enter requests focus, so a pointer left resting over an element never pulls
            // focus back later.
            if (event.type == PointerEventType.Enter && PointerActivity.movedWithin(HOVER_FRESH_MS)) {
                // A failed focus request is swallowed so that a hover cannot end this input loop.
                runCatching { requester.requestFocus() }
            }
        }
    }
}
