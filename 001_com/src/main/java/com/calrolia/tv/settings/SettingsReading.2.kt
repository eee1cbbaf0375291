package com.calrolia.tv.settings

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.launch

/** Ambient access to the per-screen [SettingsReading]; null disables the navigation. */
val LocalSettingsReading = staticCompositionLocalOf<SettingsReading?> { null }

/**
 * Root modifier of a reading screen's scroll region: feeds the viewport bounds back to [reading]
 * and hands key events to it in the preview pass, before the children see them. A null reading
 * is a no-op.
 */
@Composable
fun Modifier.readingScrollRoot(reading: SettingsReading?): Modifier {
    if (reading == null) return this
    val scope = rememberCoroutineScope()
    // Returning true from the reading's key handler consumes the event before children receive it.
    return onGloballyPositioned { reading.attachViewport(it) }
        .onPreviewKeyEvent { reading.onKey(it, scope) }
}

/**
 * Reading-flow registration for the consumer to apply to the focusable control itself.
 * Pass-through when no [SettingsReading] is provided. Registers the control's on-screen
 * coordinates with the reading, reports its focus changes, and on gaining focus brings the
 * control's block rectangle into view.
 */
@Composable
fun Modifier.readingControl(): Modifier {
    val reading = LocalSettingsReading.current ?: return this
    // A stable identity for this control across recompositions; register, focused and unregister
    // are all keyed on it.
    val token = remember { Any() }
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // Drops the registration when the control leaves composition or a different reading is
    // provided, so stale coordinates are not kept.
    DisposableEffect(reading, token) { onDispose { reading.unregister(token) } }
    return bringIntoViewRequester(requester)
        .onGloballyPositioned { reading.register(token, it) }
        .onFocusChanged { state ->
            reading.focused(token, state.isFocused)
            if (state.isFocused) {
                val rect = reading.blockRectFor(token)
                reading.arrival = SettingsReadingWalk.Arrival.UP
                // Any failure or cancellation of the scroll request is discarded inside the
                // launched coroutine rather than thrown from it.
                if (rect != null) scope.launch { runCatching { requester.bringIntoView(rect) } }
            }
        }
}
