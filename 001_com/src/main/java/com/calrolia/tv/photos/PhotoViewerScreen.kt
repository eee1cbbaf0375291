/*
 * Shows a reel of photos on a TV screen, either as a selectable grid index or as one full photo at
 * a time with an optional slideshow. All of it is driven by one state value, st, which key presses
 * and external commands replace with results from PhotoViewerMachine; the grid's own taps also
 * write st. Any input that the machine consumes bumps chromeTick, and PhotoView uses that to show
 * its caption overlay again. Effects report the index, slideshow state and surface kind to the
 * caller, advance the slideshow, and prefetch nearby full-size images. State, the overlay counter
 * and the focus attempt are all keyed on reelKey, so a new key starts everything over.
 */
package com.calrolia.tv.photos

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.size.Precision
import com.calrolia.tv.comics.reader.GridThumbnails
import com.calrolia.tv.comics.reader.PagePrefetch
import com.calrolia.tv.designsystem.CalroliaParagraphStyle
import com.calrolia.tv.designsystem.bodyLineHeightSp
import com.calrolia.tv.designsystem.minimalBringIntoView
import com.calrolia.tv.home.calroliaFontFamily
import kotlinx.coroutines.delay
import androidx.compose.runtime.withFrameNanos
import kotlin.random.Random

private val White = Color(0xFFFFFFFF)

private val Crimson = Color(0xFFC8102E)

private val Ink = Color(0xFF0A0B0D)

private val Dim = Color(0xCCC5C5C5)

private val Dim2 = Color(0x99C5C5C5)

private val Fallback = Color(0xFF181818)

/**
 * Default grid width. The same value goes to PhotoViewerMachine.onKey, so that key navigation and
 * the drawn grid agree on the row length.
 */
private const val INDEX_COLUMNS: Int = 5

/**
 * Number of frames to wait, one per attempt, while trying to give the viewer focus before giving
 * up.
 */
private const val FOCUS_LANDING_FRAMES = 5

/**
 * How long the caption overlay stays visible after the last consumed input.
 */
private const val CHROME_MS: Long = 2_500L

/**
 * Full-screen viewer entry point. reelKey defaults to the reel itself, so passing a different list
 * (by equality) resets the viewer. onExit is called only from the key path. A command-driven exit
 * is reported back to commands as not handled.
 */
@Composable
fun PhotoViewerScreen(
    reel: List<PhotoItem>,
    startIndex: Int,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    startMode: PhotoViewerMode = PhotoViewerMode.PHOTO,
    slideshowIntervalMs: Long = 5_000L,
    onSlideshowRunning: (Boolean) -> Unit = {},
    reelKey: Any? = reel,
    onIndexChanged: (Int) -> Unit = {},
    autoStart: SlideshowOrder? = null,
    commands: PhotoViewerCommands? = null,
    onPhotoSurface: (Boolean) -> Unit = {},
    shell: PhotoViewerShell = PhotoViewerShell.REMOTE,
    indexColumns: Int = INDEX_COLUMNS,
) {
    val font = calroliaFontFamily()
    val density = LocalDensity.current
    val widthDp = with(density) { LocalWindowInfo.current.containerSize.width.toDp().value }
    // Layout is designed for a 1920dp-wide screen and scaled from there.
    val s = (widthDp / 1920f).coerceIn(0.25f, 2f)

    val count = reel.size

    // The initial state is built only when reelKey changes. A new startIndex, startMode or
    // autoStart with the same key does not reset it. When autoStart is set, the slideshow starts
    // immediately with a fresh random seed.
    var st by
        remember(reelKey) {
            val opened = PhotoViewerMachine.start(startIndex, count, startMode)
            mutableStateOf(
                if (autoStart == null) opened
                else PhotoViewerMachine.startShow(opened, count, autoStart, randomSeed())
            )
        }

    // Only changes to this counter matter. PhotoView restarts its overlay timer whenever the value
    // differs.
    var chromeTick by remember(reelKey) { mutableStateOf(0) }
    // Fires for the initial index too, not just for later moves.
    LaunchedEffect(st.index) { onIndexChanged(st.index) }

    val requester = remember { FocusRequester() }
    // requestFocus can throw before the node is attached, so each attempt waits for a frame first
    // and swallows the failure. The loop stops at the first success. After five failures the
    // screen stays unfocused.
    LaunchedEffect(reelKey) {
        repeat(FOCUS_LANDING_FRAMES) {
            withFrameNanos {}
            if (runCatching { requester.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    LaunchedEffect(st.running) { onSlideshowRunning(st.running) }

    LaunchedEffect(count, st.mode) { onPhotoSurface(PhotoSurface.isViewing(count, st.mode)) }

    // Keyed on index as well as running, so any index change, manual or automatic, restarts the
    // full interval. Each tick changes the index, which relaunches this effect and forms the
    // slideshow loop. Stopping cancels the pending delay.
    LaunchedEffect(st.running, st.index, slideshowIntervalMs, count) {
        if (st.running && PhotoSlideshow.canRun(count)) {
            delay(slideshowIntervalMs)
            st = PhotoViewerMachine.onTick(st, count)
        }
    }

    val platform = LocalPlatformContext.current
    // Warms Coil's cache for the positions PagePrefetch picks around the current index in the
    // direction of travel. Items without a fullUrl are skipped, and enqueue failures are
    // swallowed. INEXACT precision lets Coil return an image that does not exactly match the
    // prefetch budget size.
    LaunchedEffect(reelKey, st.index, st.forward) {
        if (count <= 0) return@LaunchedEffect
        val loader = SingletonImageLoader.get(platform)
        PagePrefetch.window(st.index, count, st.forward).forEach { i ->
            reel.getOrNull(i)?.fullUrl?.let { url ->
                runCatching {
                    loader.enqueue(
                        ImageRequest.Builder(platform)
                            .data(url)
                            .size(PhotoDecodeBudget.PREFETCH_WIDTH_PX, PhotoDecodeBudget.PREFETCH_HEIGHT_PX)
                            .precision(Precision.INEXACT)
                            .build()
                    )
                }
            }
        }
    }

    // The handler returns true only when it consumed the command. It declines when the screen is
    // not showing a photo surface or when the machine asks to exit. st is read as live state at
    // call time. The handler is reattached when commands, reelKey or count change and is detached
    // on dispose.
    DisposableEffect(commands, reelKey, count) {
        commands?.attach { command ->
            if (!PhotoSurface.isViewing(count, st.mode)) {
                false
            } else {
                val next = PhotoViewerMachine.onPhotoCommand(st, command, count)
                if (next.exit) {
                    false
                } else {
                    st = next.state
                    if (next.consumed) chromeTick++
                    next.consumed
                }
            }
        }
        onDispose { commands?.detach() }
    }

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Ink)
                .focusProperties {
                    // Cancelling every direction means an arrow key the machine does not consume
                    // cannot move focus off the viewer.
                    left = FocusRequester.Cancel
                    right = FocusRequester.Cancel
                    up = FocusRequester.Cancel
                    down = FocusRequester.Cancel
                }
                .focusRequester(requester)
                .focusable()
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) {
                        false
                    } else {
                        // On exit, the state is left unchanged and onExit runs. The event is still
                        // reported as consumed or not, according to the machine.
                        val next = PhotoViewerMachine.onKey(st, event.key, count, indexColumns)
                        if (next.exit) {
                            onExit()
                        } else {
                            st = next.state
                            if (next.consumed) chromeTick++
                        }
                        next.consumed
                    }
                },
        contentAlignment = Alignment.TopStart,
    ) {
        when {
            count == 0 ->
                CentredNotice("Nothing to show", "There are no photos in this folder.", font, s)

            st.mode == PhotoViewerMode.INDEX -> {
                // count is at least 1 here, so the range is valid. This keeps a stale selection
                // inside the reel.
                val selected = st.selected.coerceIn(0, count - 1)
                ReelIndex(
                    reel = reel,
                    columns = indexColumns,
                    selected = selected,
                    onOpen = { target ->
                        st = PhotoViewerMachine.open(st, target, count)
                        chromeTick++
                    },
                    onSelect = { target -> st = st.copy(selected = target) },
                    font = font,
                    s = s,
                    shell = shell,
                )
            }

            else -> {
                // The index is clamped only for the lookup. The shown position uses st.index
                // directly.
                val item = reel[st.index.coerceIn(0, count - 1)]
                PhotoView(
                    item = item,
                    position = st.index + 1,
                    count = count,
                    running = st.running,
                    chromeTick = chromeTick,
                    font = font,
                    s = s,
                    shell = shell,
                )
            }
        }
    }
}

/**
 * Grid view of the reel. The selection lives in the caller's state. This composable only scrolls
 * to keep the selection on screen and forwards taps as select or open.
 */
@Composable
private fun ReelIndex(
    reel: List<PhotoItem>,
    columns: Int,
    selected: Int,
    onOpen: (Int) -> Unit,
    onSelect: (Int) -> Unit,
    font: FontFamily,
    s: Float,
    shell: PhotoViewerShell,
) {
    val gridState = rememberLazyGridState()

    // Before the first layout, visibleItemsInfo is empty, so the grid jumps without animation to
    // the item one row above the selection. Otherwise it scrolls only when the selection is off
    // screen. With 5 columns and items 10–24 visible, selecting 7 scrolls to row start 5. With
    // items 0–14 visible, selecting 23 scrolls to 15, so the selected row lands second.
    LaunchedEffect(selected) {
        val visible = gridState.layoutInfo.visibleItemsInfo
        if (visible.isEmpty()) {
            gridState.scrollToItem(maxOf(selected - columns, 0))
            return@LaunchedEffect
        }

        val first = visible.first().index
        val last = visible.last().index
        when {
            selected < first -> gridState.animateScrollToItem(selected / columns * columns)
            selected > last ->
                gridState.animateScrollToItem(maxOf(selected / columns * columns - columns, 0))
            else -> Unit
        }
    }

    Column(
        modifier =
            Modifier.fillMaxSize()
                .padding(start = 80.dp * s, top = 72.dp * s, end = 80.dp * s, bottom = 40.dp * s),
        horizontalAlignment = Alignment.Start,
    ) {
        // Shows an empty title if selected is outside the reel.
        Text(
            text = reel.getOrNull(selected)?.label.orEmpty().uppercase(),
            color = White,
            fontSize = 40.sp * s,
            fontFamily = font,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(6.dp * s))
        Text(
            text = PhotoViewerCopy.indexHint(reel.size, selected, shell),
            color = Dim2,
            fontSize = 22.sp * s,
            fontFamily = font,
            maxLines = 1,
        )
        Spacer(Modifier.height(22.dp * s))

        // Scrolling for the selection is done by the effect above. This provider replaces the
        // default bring-into-view behaviour inside the grid with minimalBringIntoView.
        CompositionLocalProvider(LocalBringIntoViewSpec provides minimalBringIntoView) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(16.dp * s),
                horizontalArrangement = Arrangement.spacedBy(16.dp * s),
            ) {
                // Keys are positions, so a cell's identity follows its index rather than the photo
                // it shows.
                items(count = reel.size, key = { it }) { i ->
                    ReelCell(
                        item = reel[i],
                        position = i + 1,
                        selected = i == selected,
                        asks = GridThumbnails.asks(i, selected, columns),
                        onOpen = { onOpen(i) },
                        onSelect = { onSelect(i) },
                        font = font,
                        s = s,
                    )
                }
            }
        }
    }
}

@Composable
private fun ReelCell(
    item: PhotoItem,
    position: Int,
    selected: Boolean,
    asks: Boolean,
    onOpen: () -> Unit,
    onSelect: () -> Unit,
    font: FontFamily,
    s: Float,
) {
    // One 3:2 tile. A press selects the tile and a completed tap opens it. The pointer handler
    // restarts when the position changes.
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .aspectRatio(1.5f, matchHeightConstraintsFirst = false)
                .clip(RoundedCornerShape(6.dp * s))
                .background(Fallback)
                .let { if (selected) it.border(3.dp * s, Crimson, RoundedCornerShape(6.dp * s)) else it }
                .pointerInput(position) {
                    detectTapGestures(onPress = { onSelect() }, onTap = { onOpen() })
                },
        contentAlignment = Alignment.Center,
    ) {
        val url = item.tileUrl
        // A tile loads its thumbnail only when GridThumbnails.asks allows it for this cell and a
        // tileUrl exists. Without a URL it shows the label. A tile with a URL that is not asked
        // for stays as the plain fallback background.
        when {
            asks && url != null ->
                AsyncImage(
                    model = url,
                    contentDescription = item.label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            url == null ->
                Text(
                    text = item.label,
                    modifier = Modifier.padding(horizontal = 8.dp * s),
                    color = Dim2,
                    fontSize = 18.sp * s,
                    fontFamily = font,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
        }
    }
}

/**
 * Single-photo view. The image is letterboxed with Fit. The caption overlay appears whenever
 * chromeTick changes and hides CHROME_MS later.
 */
@Composable
private fun PhotoView(
    item: PhotoItem,
    position: Int,
    count: Int,
    running: Boolean,
    chromeTick: Int,
    font: FontFamily,
    s: Float,
    shell: PhotoViewerShell,
) {
    var chromeVisible by remember { mutableStateOf(true) }
    // chromeVisible is not keyed on the item, so slideshow advances, which do not bump chromeTick,
    // keep the overlay hidden. Leaving and re-entering photo mode recreates this state, which
    // shows the overlay again for 2.5 seconds.
    LaunchedEffect(chromeTick) {
        chromeVisible = true
        delay(CHROME_MS)
        chromeVisible = false
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val url = item.fullUrl
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = item.label,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Without a full-size URL, the label stands in for the picture.
            Text(
                text = item.label,
                color = Dim2,
                fontSize = 30.sp * s,
                fontFamily = font,
            )
        }

        // The overlay sits in the bottom-right corner. Its caption text comes from PhotoViewerCopy
        // and depends on the position, the count, whether the slideshow is running, and the shell.
        if (chromeVisible) {
            Box(
                modifier =
                    Modifier.align(Alignment.BottomEnd)
                        .padding(36.dp * s)
                        .clip(RoundedCornerShape(6.dp * s))
                        .background(Color(0xCC000000))
                        .padding(horizontal = 18.dp * s, vertical = 8.dp * s),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = item.label,
                        color = White,
                        fontSize = 24.sp * s,
                        fontFamily = font,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = PhotoViewerCopy.photoCaption(position, count, running, shell),
                        color = Dim,
                        fontSize = 20.sp * s,
                        fontFamily = font,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * A new seed is drawn each time an auto-started slideshow state is created.
 */
private fun randomSeed(): Long = Random.nextLong()

/**
 * Centred title and body for empty states. Line heights come from bodyLineHeightSp at the scaled
 * font size, so spacing follows s.
 */
@Composable
private fun CentredNotice(title: String, body: String, font: FontFamily, s: Float) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(horizontal = 140.dp * s),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                color = White,
                fontSize = 36.sp * s,
                fontFamily = font,
                textAlign = TextAlign.Center,
                lineHeight = bodyLineHeightSp(36f * s).sp,
            )
            Spacer(Modifier.height(12.dp * s))
            Text(
                text = body,
                color = Dim,
                fontSize = 26.sp * s,
                fontFamily = font,
                textAlign = TextAlign.Center,
                lineHeight = bodyLineHeightSp(26f * s).sp,
                style = CalroliaParagraphStyle,
            )
        }
    }
}
