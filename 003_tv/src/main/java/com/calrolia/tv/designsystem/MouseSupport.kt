package com.calrolia.tv.designsystem

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/** How long a pointer movement counts as fresh. */
private const val HOVER_FRESH_MS = 1500L

/**
 * Calls [onMove] whenever the pointer actually moves over this element.
 */
fun Modifier.trackPointerActivity(
    onMove: () -> Unit = {},
): Modifier = pointerInput(Unit) {
    // Because the key is Unit, lastPos survives the whole time this block is attached. A repeated
    // Move at the same position is ignored.
    var lastPos: Offset? = null
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees events before child elements do. Nothing is consumed here, so
            // children still receive them.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type == PointerEventType.Move) {
                val pos = event.changes.firstOrNull()?.position
                // Only a real change of position counts as movement.
                if (pos != null && pos != lastPos) {
                    lastPos = pos
                    onMove()
                }
            }
        }
    }
}

/**
 * Mouse equivalent of D-pad focus: a pointer movement over the element requests focus
 * through [requester].
 */
fun Modifier.hoverFocus(requester: FocusRequester): Modifier = pointerInput(requester) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // A move already consumed by an earlier handler does not request focus.
            if (event.type == PointerEventType.Move &&
                event.changes.firstOrNull()?.isConsumed != true
            ) {
                requester.requestFocus()
            }
        }
    }
}
