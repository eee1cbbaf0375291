package com.calrolia.tv.comics.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Flags the reading surface for as long as reading is composed. */
@Composable
fun ReadingSurfaceDisposable(flagReadingSurface: (Boolean) -> Unit) {
    // The Unit key sets the flag once on entry and clears it once on leaving.
    DisposableEffect(Unit) {
        flagReadingSurface(true)
        onDispose { flagReadingSurface(false) }
    }
}
