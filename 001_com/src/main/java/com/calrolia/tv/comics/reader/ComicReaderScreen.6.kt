/*
 * Holds the state of a comic reader that switches between a page grid and a single-page pane, and
 * connects it to its callers. Local state tracks the mode, the current and highlighted page, the
 * paging direction and a counter bumped on page activity. One effect hands the reached page to
 * onProgress when the screen leaves composition. Another attaches a remote command handler and
 * detaches it on dispose, so commands move pages only while a comic is open in PAGE mode.
 */
package com.calrolia.tv.comics.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import coil.ImageLoader
import com.calrolia.tv.comics.reader.ReaderKeys.PageCommand
import com.calrolia.tv.comics.reader.ReaderKeys.stepTo

@Composable
fun ComicReaderScreen(
    library: () -> ComicLibraryState,
    progress: (key: String) -> Int?,
    onProgress: (pageIndex: Int) -> Unit,
    onPurge: (key: String, onResult: (Boolean) -> Unit) -> Unit,
    onSetZoom: (zoom: String) -> Unit,
    isStreamingBusy: () -> Boolean,
    imageLoader: ImageLoader,
    startPage: Int? = null,
    initialFlow: String? = null,
    initialZoom: String? = null,
    onReadingSurface: (reading: Boolean) -> Unit = {},
    onBack: (() -> Unit)? = null,
    // Remote page commands are routed here while the reader is shown.
    commands: ReaderCommands? = null,
) {
    val holder = remember { ReaderHolder() }
    var mode by remember { mutableStateOf(ReaderMode.GRID) }
    var page by remember { mutableStateOf(startPage ?: 0) }
    var selected by remember { mutableStateOf(startPage ?: 0) }
    // Direction of the last move, set by each command or by comparing a newly opened index with
    // the old page.
    var forward by remember { mutableStateOf(true) }
    var chromeTick by remember { mutableStateOf(0) }
    var finishedReported by remember { mutableStateOf(false) }
    var everRead by remember { mutableStateOf(false) }
    val pageCount = holder.reading?.pageCount ?: 0

    DisposableEffect(Unit) {
        onDispose { onReadingSurface(false) }
    }

    fun openPage(index: Int) {
        // Compared against the old page before it is overwritten, so reopening the page already
        // shown counts as forward.
        forward = index >= page
        // Clamps into the comic's range: with pageCount 5, index 7 gives page 4; with no comic,
        // pageCount is 0 and the range collapses to 0..0.
        page = index.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        selected = page
        mode = ReaderMode.PAGE
        everRead = true
        chromeTick++
    }

    // Map a page command to a page step and apply it. Returns whether it was consumed.
    fun applyPageCommand(command: PageCommand, count: Int): Boolean =
        when (command) {
            PageCommand.NEXT -> {
                forward = true
                page = stepTo(page, +1, count)
                selected = page
                true
            }

            PageCommand.PREVIOUS -> {
                forward = false
                page = stepTo(page, -1, count)
                selected = page
                true
            }

            PageCommand.FIRST -> {
                forward = false
                page = 0
                selected = 0
                true
            }

            PageCommand.LAST -> {
                forward = true
                // An empty comic (count 0) gives page 0 rather than -1.
                page = (count - 1).coerceAtLeast(0)
                selected = page
                true
            }

            // GRID and BACK both return to the grid with the page just read highlighted.
            PageCommand.GRID -> {
                selected = page
                mode = ReaderMode.GRID
                true
            }

            PageCommand.BACK -> {
                selected = page
                mode = ReaderMode.GRID
                true
            }

            PageCommand.NONE -> false
        }

    // Report the reached page once the reader closes, but only if a page was ever opened.
    DisposableEffect(holder) {
        onDispose {
            // page is read through its state delegate, so this reports the value at disposal, not
            // the one from first composition.
            if (everRead && holder.reading != null) {
                onProgress(page)
            }
        }
    }

    // Route a page command into the reader only while a comic is open on the PAGE pane.
    // Returns whether the command was consumed.
    DisposableEffect(commands) {
        commands?.attach { command: PageCommand ->
            val open = holder.reading
            if (open != null && mode == ReaderMode.PAGE) {
                // Bumped before the command is applied, so even NONE, which is not consumed,
                // counts as activity.
                chromeTick++
                applyPageCommand(command, open.pageCount)
            } else {
                false
            }
        }
        // Detach on leave/close.
        onDispose { commands?.attach(null) }
    }
}

/**
 * Cancels directional focus search in all four directions, so arrow keys cannot move focus off an
 * element with this modifier.
 */
private fun Modifier.configureFocus(): Modifier = this
    .focusProperties {
        left = FocusRequester.Cancel
        right = FocusRequester.Cancel
        up = FocusRequester.Cancel
        down = FocusRequester.Cancel
    }
