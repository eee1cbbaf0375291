package com.calrolia.tv.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * On every pointer event, seen in the Initial pass, shows the controls and
 * advances the activity tick that the caller's auto-hide timer keys on.
 */

suspend fun AwaitPointerEventScope.observeActivity(
    controlsVisible: MutableState<Boolean>,
    activityTick: MutableState<Int>,
) {
    // Runs until the enclosing pointer-input coroutine is cancelled.
    while (true) {
        // The Initial pass sees events before children consume them. Nothing is consumed here, so
        // children still receive every event.
        awaitPointerEvent(PointerEventPass.Initial)
        controlsVisible.value = true
        val tick = activityTick.value
        activityTick.value = tick + 1
    }
}
