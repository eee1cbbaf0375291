package com.calrolia.tv.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitPointerActivity(
    controlsVisible: MutableState<Boolean>,
    activityTick: MutableState<Int>,
) {
    // Never returns on its own; it runs until the enclosing pointer-input scope is cancelled.
    while (true) {
        // Initial pass: every pointer event is observed before any child handler consumes it.
        awaitPointerEvent(PointerEventPass.Initial)
        controlsVisible.value = true
        // Incremented on every event so observers see a change even when the controls are already
        // visible.
        activityTick.value = activityTick.value + 1
    }
}
