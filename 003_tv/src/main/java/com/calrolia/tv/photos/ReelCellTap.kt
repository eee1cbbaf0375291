package com.calrolia.tv.photos

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Selects the reel cell as soon as it is pressed.
 *
 * Uses pointerInput(onSelect) rather than a focusable click handler.
 */
internal fun Modifier.reelCellTap(onSelect: () -> Unit): Modifier =
    pointerInput(onSelect) {
        // onPress runs on pointer down, before release, so selection happens even if the tap is
        // later cancelled.
        val onPress: suspend PressGestureScope.(Offset) -> Unit = { onSelect() }
        detectTapGestures(onPress = onPress)
    }
