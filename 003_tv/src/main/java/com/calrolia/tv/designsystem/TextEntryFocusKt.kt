@file:JvmName("TextEntryFocusKt")

package com.calrolia.tv.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

/**
 * Marks this modifier as a text-entry field for [TextEntryFocus]: reports whether the field holds
 * focus, and releases it on disposal.
 */
@Composable
fun Modifier.textEntryFocus(): Modifier {
    // Remembered so the token stays the same across recompositions and focus and release refer to
    // one holder.
    val token = remember { Any() }
    // Releasing on disposal keeps a field that leaves composition while focused from leaving
    // active stuck true.
    DisposableEffect(token) { onDispose { TextEntryFocus.release(token) } }
    return onFocusChanged { TextEntryFocus.onFocusChanged(token, it.isFocused) }
}
