package com.calrolia.tv.player

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Calls [onActivity] on each press or scroll, and on each move of more than 2 px, anywhere under
 * this node. It watches in the Initial pass and consumes nothing, so the content still gets every
 * event. [key] restarts the watch when it changes.
 */
fun Modifier.screensaverPointerActivity(key: Any?, onActivity: () -> Unit): Modifier =
    pointerInput(key) {
        var lastPos: Offset? = null
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val pos = event.changes.firstOrNull()?.position
                val moved = event.type == PointerEventType.Move && pos != null &&
                    lastPos.let { it != null && (pos - it).getDistanceSquared() > 4f }
                if (event.type == PointerEventType.Move && pos != null) lastPos = pos
                if (event.type == PointerEventType.Press || event.type == PointerEventType.Scroll || moved) onActivity()
            }
        }
    }
