/*
 * Keeps one shared page slot that ignores its index and just draws the given page.
 */
package com.calrolia.tv.comics.reader

import androidx.compose.runtime.Composable

object ComposableSingletonsComicReaderScreenKt {
    internal val pageSlot: @Composable (Int, @Composable () -> Unit) -> Unit =
        @Composable { _, page ->
            page()
        }
}
