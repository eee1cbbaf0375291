package com.calrolia.tv.comics.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

/**
 * Leaving the reader saves the exit position of the page last on screen (when the
 * volume is still open) and then closes the holder.
 */
@Composable
fun ProgressDisposable(
    holder: ReaderHolder,
    onProgress: (positionMs: Long) -> Unit,
    page: MutableState<Int>,
    everRead: MutableState<Boolean>,
) {
    // A new holder disposes the old one, which saves its position and closes it.
    DisposableEffect(holder) {
        onDispose {
            // The position is saved before close(). With no open reading, nothing is saved.
            val open = holder.reading
            if (open != null) {
                ComicProgress.exitPositionMs(page.value, open.pageCount, everRead.value)?.let(onProgress)
            }
            holder.close()
        }
    }
}
