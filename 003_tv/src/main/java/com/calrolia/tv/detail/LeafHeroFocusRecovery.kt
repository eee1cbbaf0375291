/*
 * Requests focus on the primary control one frame later, only when recoverFocus is positive; a
 * failed request is swallowed.
 */
package com.calrolia.tv.detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

suspend fun recoverLeafHeroFocus(
    recoverFocus: MutableState<Int>,
    primaryFocus: FocusRequester,
) {
    if (recoverFocus.value <= 0) return
    withFrameNanos {}
    runCatching { primaryFocus.requestFocus() }
}
