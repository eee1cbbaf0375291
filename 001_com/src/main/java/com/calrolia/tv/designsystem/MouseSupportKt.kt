@file:JvmName("MouseSupportKt")

package com.calrolia.tv.designsystem

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

// Moves focus to the element when the pointer enters it shortly after real mouse movement.
fun Modifier.hoverFocus(requester: FocusRequester): Modifier = pointerInput(requester) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // Enter alone doesn't take focus; pointer movement within the last 1500 ms is also
            // required.
            if (event.type == PointerEventType.Enter && PointerActivity.movedWithin(1500L)) {
                // Marks this request as hover-originated; any exception from requestFocus is
                // dropped.
                HoverFocusOrigin.during { runCatching { requester.requestFocus() } }
            }
        }
    }
}
