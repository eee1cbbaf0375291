/*
 * Shows a full-screen comic reader that opens a comic through a holder, then switches between a
 * page grid and a single-page view driven by D-pad keys or host commands. State remembered per ref
 * (mode, page, selected, forward, interaction) is shared by the key handler, the command hook and
 * the effects, so a new ref resets all of it. Effects watch that state to report finished once,
 * save debounced progress, prefetch nearby pages and tell the host whether a reading surface
 * shows. Until the open succeeds, the only keys that act are the dismiss keys, and they exit.
 */
package com.calrolia.tv.comics.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.home.calroliaFontFamily
import kotlinx.coroutines.delay

private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val Ink = Color(0xFF0A0B0D)
private val Dim = Color(0xCCC5C5C5)
private val Dim2 = Color(0x99C5C5C5)
private val Fallback = Color(0xFF181818)

/**
 * Number of frames the root focus request is retried before the landing loop gives up.
 */
private const val FOCUS_LANDING_FRAMES = 5
private const val CHROME_MS = 2500L
/**
 * Wait before a settled page's position is reported; a change of page, total or mode within it
 * restarts the effect and drops the pending report.
 */
private const val PROGRESS_DEBOUNCE_MS = 1200L

/**
 * Progress reaches the host as a position from ComicProgress, never as a raw page index;
 * pageDecorator wraps each page and by default calls it unchanged.
 */
@Composable
fun ComicReaderScreen(
    ref: ComicRef,
    label: String,
    startMode: ReaderMode,
    startPageIndex: Int,
    onExit: () -> Unit,
    onProgress: (positionMs: Long) -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    commands: ReaderCommands? = null,
    columns: Int = 6,
    scale: Float? = null,
    pageDecorator: @Composable (
        pageIndex: Int,
        page: @Composable () -> Unit,
    ) -> Unit = { _, page -> page() },
    onReadingSurface: (Boolean) -> Unit = {},
) {
    val family = calroliaFontFamily()
    // Unless the host passes a scale, it is derived from the window width in dp.
    val density = LocalDensity.current
    val widthDp = with(density) { LocalWindowInfo.current.containerSize.width.toDp().value }
    val s = scale ?: ReaderLayout.referencedScale(widthDp)
    // A zero or negative column count becomes 1, so grid stepping always has at least one column.
    val colsPerRow = columns.coerceAtLeast(1)
    // Keyed on ref: a new comic gets a fresh holder, which restarts the open effect and the
    // save-on-leave effect that are keyed on it.
    val holder = remember(ref) { ReaderHolder() }

    // Open the comic and hand the outcome to the holder.
    LaunchedEffect(holder) {
        // Runs once per holder; if the screen leaves before the open returns, this coroutine is
        // cancelled and nothing is adopted.
        holder.adopt(ComicReaders.open(ref))
    }

    // Launch signals: which mode, and where.
    var mode by remember(ref) { mutableStateOf(startMode) }
    // A negative start index becomes 0 here; the upper bound is applied by the total effect once
    // the page count is known.
    var page by remember(ref) { mutableStateOf(startPageIndex.coerceAtLeast(0)) }
    var selected by remember(ref) { mutableStateOf(startPageIndex.coerceAtLeast(0)) }
    // Direction of the last move, used only to bias prefetching.
    var forward by remember(ref) { mutableStateOf(true) }
    // Bumped on each handled key or host command and passed to PageView as chromeTick, so it
    // changes on every input.
    var interaction by remember(ref) { mutableStateOf(0) }
    // Keeps onFinished to one call per ref, even if the last page is revisited.
    var finishedReported by remember(ref) { mutableStateOf(false) }
    // True only after page mode was shown, so merely browsing the grid never overwrites saved
    // progress on leave.
    var everEnteredPage by remember(ref) { mutableStateOf(startMode == ReaderMode.PAGE) }

    val reading = holder.reading
    // Zero while the open is pending or refused, which makes openPage and the clamp effect do
    // nothing.
    val total = reading?.pageCount ?: 0

    // Jump from the grid into page mode at the given page.
    fun openPage(index: Int) {
        if (total <= 0) return
        // Example: with page 4 and 20 pages, openPage(2) gives forward false; openPage(50) clamps
        // to 19 and gives forward true.
        val target = index.coerceIn(0, total - 1)
        forward = target >= page
        page = target
        selected = target
        mode = ReaderMode.PAGE
        everEnteredPage = true
        interaction += 1
    }

    // Applies a page-mode command; true when it was consumed.
    fun applyPageCommand(command: ReaderKeys.PageCommand, totalPages: Int): Boolean = when (command) {
        ReaderKeys.PageCommand.NEXT -> {
            forward = true
            // On the last page NEXT is still consumed but the page stays put, so the key does not
            // fall through to other handlers.
            if (page < totalPages - 1) page += 1
            selected = page
            true
        }
        ReaderKeys.PageCommand.PREVIOUS -> {
            forward = false
            if (page > 0) page -= 1
            selected = page
            true
        }
        ReaderKeys.PageCommand.GRID -> {
            selected = page
            mode = ReaderMode.GRID
            true
        }
        else -> false
    }

    // Keep the focused cell inside a (possibly just-set) read target.
    LaunchedEffect(total) {
        if (total > 0) {
            page = page.coerceIn(0, total - 1)
            selected = selected.coerceIn(0, total - 1)
        }
    }

    // Tell the host whether a reading surface is showing, and clear it on leave.
    val readingSurface = ReadingSurface.isReading(reading != null, mode)
    LaunchedEffect(readingSurface) {
        onReadingSurface(readingSurface)
    }
    DisposableEffect(Unit) {
        onDispose { onReadingSurface(false) }
    }

    // Focus landing: the reader's root holds focus. Re-request across a
    // few composed frames so the D-pad reaches a live node once it
    // exists.
    val rootFocus = remember { FocusRequester() }
    LaunchedEffect(ref) {
        repeat(FOCUS_LANDING_FRAMES) {
            withFrameNanos { }
            // A throw from requestFocus, as when the requester is not attached yet, counts as a
            // miss and the loop waits another frame.
            val landed = runCatching { rootFocus.requestFocus() }.isSuccess
            if (landed) return@LaunchedEffect
        }
    }

    // In page mode, landing on the last page fires finished once per read,
    // and each settled page saves a debounced position.
    LaunchedEffect(page, total, mode) {
        if (reading != null && total > 0 && mode == ReaderMode.PAGE) {
            // Checked before the debounce so a quick page change cannot swallow the finished
            // report.
            if (ComicProgress.isFinished(page, total) && !finishedReported) {
                finishedReported = true
                onFinished()
            }
            // If the page changes within this delay, the coroutine is cancelled and only the later
            // page is saved.
            delay(PROGRESS_DEBOUNCE_MS)
            onProgress(ComicProgress.positionMsFor(page, total))
        }
    }

    // Leaving after having read saves the current place.
    DisposableEffect(holder) {
        onDispose {
            val open = holder.reading
            // Saves the page held in state at dispose time, using the page count of the reading
            // that is still open.
            if (open != null && everEnteredPage) {
                onProgress(ComicProgress.positionMsFor(page, open.pageCount))
            }
        }
    }

    // Warm the pages around the current one, in the reading direction.
    LaunchedEffect(reading, page, forward) {
        val opened = reading ?: return@LaunchedEffect
        // Re-runs on each page or direction change, so the window always follows the latest move.
        opened.prefetch(PagePrefetch.window(page, opened.pageCount, forward))
    }

    // Commands from the host act like page keys while a page is showing.
    DisposableEffect(commands, ref) {
        commands?.attach { command ->
            val open = holder.reading
            // Returning false tells the host the command was not consumed, which happens while
            // nothing is open or the grid is showing.
            if (open == null || mode != ReaderMode.PAGE) return@attach false
            interaction += 1
            applyPageCommand(command, open.pageCount)
        }
        // Runs on leave and whenever commands or ref change, so only one attachment is live at a
        // time.
        onDispose { commands?.detach() }
    }

    val onKey: (KeyEvent) -> Boolean = KeyHandler@{ event ->
        if (event.type != KeyEventType.KeyDown) return@KeyHandler false
        // Not open yet: only the dismiss commands act.
        if (holder.reading == null) {
            // The grid mapping is used whatever the mode, so back or select dismiss a pending or
            // refused open.
            return@KeyHandler when (ReaderKeys.gridCommand(event.key)) {
                ReaderKeys.GridCommand.BACK, ReaderKeys.GridCommand.OPEN -> {
                    onExit()
                    true
                }
                ReaderKeys.GridCommand.NONE -> false
            }
        }
        // Counted before dispatch, so once a comic is open even keys that go unconsumed bump the
        // chrome tick.
        interaction += 1
        when (mode) {
            ReaderMode.GRID -> {
                val step = ReaderKeys.gridStep(event.key, colsPerRow)
                when {
                    step != null -> {
                        selected = ReaderKeys.stepTo(selected, step, total)
                        true
                    }
                    else -> when (ReaderKeys.gridCommand(event.key)) {
                        ReaderKeys.GridCommand.BACK -> {
                            onExit()
                            true
                        }
                        ReaderKeys.GridCommand.OPEN -> {
                            openPage(selected)
                            true
                        }
                        ReaderKeys.GridCommand.NONE -> false
                    }
                }
            }
            // An unmapped key yields a command that applyPageCommand rejects, so the event
            // propagates.
            ReaderMode.PAGE -> applyPageCommand(ReaderKeys.pageCommand(event.key), total)
        }
    }

    // The preview handler sees keys before any child, so grid cells and the page view cannot take
    // the D-pad first; the focusable root is what the landing loop targets.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Ink)
            .focusProperties {
                canFocus = true
            }
            .focusRequester(rootFocus)
            .focusable()
            .onPreviewKeyEvent(onKey),
        contentAlignment = Alignment.TopStart,
    ) {
        // An open reading shows its grid or page; a refusal or a pending
        // open shows a centred notice that can dismiss the reader.
        val readingNow = reading
        val refusal = holder.refusal
        when {
            readingNow != null -> when (mode) {
                ReaderMode.GRID -> {
                    // Falls back to the host label when the comic carries no title.
                    val gridTitle = readingNow.title ?: label
                    PageGrid(
                        reading = readingNow,
                        title = gridTitle,
                        selected = selected,
                        onOpen = ::openPage,
                        onSelect = { index -> selected = index },
                        font = family,
                        s = s,
                        columns = colsPerRow,
                    )
                }
                ReaderMode.PAGE -> PageView(
                    reading = readingNow,
                    page = page,
                    chromeTick = interaction,
                    font = family,
                    s = s,
                    pageDecorator = pageDecorator,
                )
            }
            // The refusal notice shows only when no reading is open; otherwise the open is still
            // pending.
            refusal != null -> CentredNotice(
                title = "Not readable here",
                body = refusal,
                font = family,
                s = s,
                onClose = onExit,
            )
            else -> CentredNotice(
                title = "Opening",
                body = label,
                font = family,
                s = s,
                onClose = onExit,
            )
        }
    }
}
