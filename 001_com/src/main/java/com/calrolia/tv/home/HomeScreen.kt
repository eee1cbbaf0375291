package com.calrolia.tv.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.MenuColumn
import com.calrolia.tv.designsystem.menuGeometry
import com.calrolia.tv.designsystem.pinnedMenuTailCount
import com.calrolia.tv.members.ProfileChip
import com.calrolia.tv.members.ProfileChipButton
import com.calrolia.tv.model.Library
import com.calrolia.tv.reach.AwayNoteBlock
import com.calrolia.tv.reach.AwayNotice
import kotlinx.coroutines.delay

/**
 * Home screen: wallpaper and wordmark, the library menu on the left,
 * the profile chip top-right and the clock bottom-right.
 */

// --- Palette -------------------------------------------------------------------
private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val DimDate = Color(0xCCC5C5C5)   //  80 %
private val DimAmPm = Color(0x4DC5C5C5)   //  30 %

private val TextShadow = Shadow(Color(0xDD000000), Offset(2f, 2f), 4f)

// --- Menu geometry -------------------------------------------------------------
/** The menu wrapper is offset left by 14px and is 428px wide in the 1920px design. */
const val MENU_LEFT_PX = -14f
/**
 * Example: at scale 0.5 the menu is 214dp wide and shifted 7dp left.
 */
const val MENU_WIDTH_PX = 428f

/** Row label horizontal padding in the menu. */
const val MENU_TEXT_START_PX = 34f
const val MENU_TEXT_END_PX = 30f

/** Pre-allocated focus-requester headroom for the home menu rows. */
private const val HOME_ROW_POOL = 96

@Composable
fun HomeScreen(
    libraries: List<Library>,
    onSelectLibrary: (Library) -> Unit,
    modifier: Modifier = Modifier,
    /** Home-column status line; null hides it. */
    statusMessage: String? = null,
    /** Note shown as a focusable node under the library list. */
    awayNotice: AwayNotice? = null,
    onDismissAwayNotice: () -> Unit = {},
    /** The member's chip, rendered top-right; null hides it. */
    profileChip: ProfileChip? = null,
    onOpenProfiles: () -> Unit = {},
    /** Invoked on a DirectionLeft press while the chip is not focused. */
    onLeftShortcut: (() -> Unit)? = null,
) {
    val font = calroliaFontFamily()
    val chipReq = remember { FocusRequester() }
    // Shared between the chip, as its down target, and the first menu row.
    val menuHeadReq = remember { FocusRequester() } // the menu's top row
    var chipFocused by remember { mutableStateOf(false) }

    // The preview handler sees Left before any child does and returns true to consume it. Only
    // KeyDown is matched, so the matching KeyUp still reaches the focused node. While the chip has
    // focus, Left is left to the chip's own handling.
    BoxWithConstraints(modifier.fillMaxSize().then(
        if (onLeftShortcut == null) Modifier else Modifier.onPreviewKeyEvent { e: KeyEvent ->
            if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionLeft && !chipFocused) { onLeftShortcut(); true } else false
        })) {
        // Reference design width = 1920px; scale = maxWidth / 1920.
        val scale = maxWidth.value / 1920f

        // Background wallpaper.
        Image(wallpaperPainter(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Left-to-right veil so the menu stays legible.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(
            0f to Color(0xCC000000), 0.4f to Color.Transparent)))
        // The wordmark scrim: left:385.6, top:340.3, 1396×313.
        Image(logoScrimPainter(), null,
            Modifier.offset((385.6f * scale).dp, (340.3f * scale).dp)
                .size((1396f * scale).dp, (313f * scale).dp))
        // Big wordmark: left:609.6, top:246.3, 948×501.
        Image(logoPainter(), "Calrolia",
            Modifier.offset((609.6f * scale).dp, (246.3f * scale).dp)
                .size((948f * scale).dp, (501f * scale).dp))

        LeftMenu(
            libraries, onSelectLibrary, statusMessage, awayNotice, onDismissAwayNotice, font, scale, maxHeight,
            chipFocus = if (profileChip == null) null else chipReq, headFocus = menuHeadReq,
            modifier = Modifier
                .offset((MENU_LEFT_PX * scale).dp, 0.dp)
                .width((MENU_WIDTH_PX * scale).dp),
        )
        // The chip is anchored top-right (top:40, right:56).
        if (profileChip != null) {
            ProfileChipButton(profileChip, chipReq, menuHeadReq, onOpenProfiles,
                modifier = Modifier.align(Alignment.TopEnd).padding(top = (40f * scale).dp, end = (56f * scale).dp),
                onFocusChange = { chipFocused = it })
        }
        // The clock is always shown, regardless of libraries, status or chip.
        Clock(scale, font, Modifier.align(Alignment.BottomEnd).padding(end = (80f * scale).dp, bottom = (62f * scale).dp))
    }
}

// --- Left menu -------------------------------------------------------------------

@Composable
private fun LeftMenu(
    libraries: List<Library>, onSelectLibrary: (Library) -> Unit, statusMessage: String?,
    awayNotice: AwayNotice?, onDismissAwayNotice: () -> Unit,
    font: FontFamily, scale: Float, containerHeight: Dp,
    chipFocus: FocusRequester?, headFocus: FocusRequester, modifier: Modifier = Modifier,
) {
    // One requester per row, at least HOME_ROW_POOL of them; the first is the caller's head requester.
    val pool = maxOf(HOME_ROW_POOL, libraries.size)
    // The list is rebuilt only when pool or headFocus changes. Library counts up to 96 reuse the
    // same requesters. For example, 3 or 96 libraries both give 96 entries, while 120 gives 120.
    // Index 0 is the same object the chip uses as its down target.
    val requesters = remember(pool, headFocus) {
        List(pool) { if (it == 0) headFocus else FocusRequester() }
    }
    // Land focus on the first row when HomeFocusLanding allows it, keyed on whether rows exist.
    var autofocused by remember { mutableStateOf(false) }
    val initialFocusReady = libraries.isNotEmpty()
    // Keyed on emptiness alone, so the effect reruns only when rows appear or disappear, not on
    // every list change.
    LaunchedEffect(initialFocusReady) {
        if (HomeFocusLanding.shouldLand(autofocused, initialFocusReady)) {
            // requestFocus throws if the requester is not yet attached to a focusable node.
            // runCatching keeps that from ending the effect before the latch below is updated.
            runCatching { requesters[0].requestFocus() }
        }
        // Latched even when the focus request fails.
        autofocused = HomeFocusLanding.landed(autofocused, initialFocusReady)
    }
    // The notice is a focusable node placed below the menu rows.
    val awayReq = remember { FocusRequester() }
    // Measured heights start at 0dp. The first frame lays out as if the status line and notice
    // were absent, and the next frame corrects it after onSizeChanged.
    var awayHeightStyled by remember { mutableStateOf(0.dp) }
    // The notice needs at least one row, because it indexes requesters at libraries.lastIndex,
    // which is -1 for an empty list.
    val showAway = awayNotice != null && libraries.isNotEmpty()
    // A height measured while the notice was shown is ignored once it is hidden, so it cannot keep
    // shrinking the menu.
    val awayHeight = if (showAway) awayHeightStyled else 0.dp
    var statusHeightStyled by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    val statusHeight = if (statusMessage == null) 0.dp else statusHeightStyled
    // Example: a 960dp-wide screen gives scale 0.5 and 40dp rows.
    val rowHeight = (80f * scale).dp
    val pinnedCount = pinnedMenuTailCount(libraries.map { it.collectionType })
    // Height left for the menu once the status line and the notice are taken out.
    val menuContainer = (containerHeight - statusHeight - awayHeight).coerceAtLeast(0.dp)
    // The status line sits in the menu's blank band, or at mid-height when there are no rows.
    val statusTop = if (libraries.isNotEmpty()) {
        menuGeometry(menuContainer, rowHeight, libraries.size, pinnedCount).blank
    } else {
        ((containerHeight - statusHeight - awayHeight) / 2).coerceAtLeast(0.dp)
    }
    Box(modifier = modifier.height(containerHeight)) {
        if (statusMessage != null) {
            Text(
                text = statusMessage,
                color = DimDate,
                fontSize = (26f * scale).sp,
                fontFamily = font,
                textAlign = TextAlign.End,
                style = TextStyle(shadow = TextShadow),
                modifier = Modifier.offset(y = statusTop)
                    .fillMaxWidth()
                    .onSizeChanged { size -> statusHeightStyled = with(density) { size.height.toDp() } }
                    .padding(start = MENU_TEXT_START_PX.dp * scale, end = MENU_TEXT_END_PX.dp * scale),
            )
        }
        if (libraries.isNotEmpty()) {
            MenuColumn(
                libraries.size, pinnedCount, rowHeight, requesters,
                modifier = Modifier.offset(y = statusHeight),
                scale = scale, containerHeight = menuContainer,
                arrowGap = (46f * scale).dp,
                tailFocus = if (showAway) awayReq else null,
                upExit = chipFocus,
                row = { index, rowMod ->
                    MenuEntry(
                        label = libraries[index].name, font = font, scale = scale,
                        onClick = { onSelectLibrary(libraries[index]) },
                        modifier = rowMod,
                    )
                },
            )
        }
        // The null check repeats showAway so that awayNotice is smart-cast to non-null.
        if (showAway && awayNotice != null) {
            AwayNoteBlock(
                awayNotice, font, scale, awayReq,
                up = requesters[libraries.lastIndex], down = requesters[0],
                onDismiss = {
                    // Move focus to the last row before the notice is dismissed.
                    runCatching { requesters[libraries.lastIndex].requestFocus() }
                    onDismissAwayNotice()
                },
                modifier = Modifier.offset(y = statusHeight + menuContainer)
                    .onSizeChanged { size -> awayHeightStyled = with(density) { size.height.toDp() } },
            )
        }
    }
}

@Composable
private fun MenuEntry(label: String, font: FontFamily, scale: Float, onClick: () -> Unit, modifier: Modifier = Modifier) {
        // No indication is drawn; focus shows only through the colour and size change below.
        val interaction = remember { MutableInteractionSource() }
        var focused by remember { mutableStateOf(false) }
        Box(
            modifier
                .onFocusChanged { focused = it.isFocused }
                .clickable(interactionSource = interaction, indication = null, onClick = { onClick() }),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Text(
                text = label.uppercase(),
                color = if (focused) Crimson else White,
                // Focused rows grow from 40 to 52, right-aligned.
                fontSize = ((if (focused) 52f else 40f) * scale).sp,
                fontFamily = font, textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(shadow = TextShadow),
                // A focused label scrolls as a marquee; unfocused keeps the static clip.
                modifier = Modifier.fillMaxWidth()
                    .padding(start = (MENU_TEXT_START_PX * scale).dp, end = (MENU_TEXT_END_PX * scale).dp)
                    .clipToBounds()
                    .then(if (focused) Modifier.basicMarquee() else Modifier),
            )
        }
}

// --- Clock : time-of-day in crimson + AM/PM, date beneath ---------

@Composable
private fun Clock(scale: Float, font: FontFamily, modifier: Modifier = Modifier) {
    // Read at first composition so the clock never renders empty.
    var now by remember { mutableStateOf(currentClock()) }
    // Refreshes about once a second and stops when the clock leaves composition. Delay drift can
    // leave the shown value slightly behind the wall clock.
    LaunchedEffect(Unit) { while (true) { delay(1_000); now = currentClock() } }

    Column(modifier, horizontalAlignment = Alignment.End) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(now.time, color = Crimson, fontSize = (52f * scale).sp, fontFamily = font)
            Text(
                now.amPm, modifier = Modifier.padding(start = (6f * scale).dp),
                color = DimAmPm, fontSize = (38f * scale).sp, fontFamily = font,
            )
        }
        Text(now.date, color = DimDate, fontSize = (26f * scale).sp, fontFamily = font)
    }
}
