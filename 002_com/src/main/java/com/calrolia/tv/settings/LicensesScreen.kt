/*
 * Renders the open-source licenses screen in two states: a scrolling list of attribution rows,
 * notices and full-text entries, and a full-screen reader for one selected license text.
 * LicensesScreen owns a single piece of state, openText. Choosing a LicenseTextRow sets it, which
 * swaps the whole list for LicenseTextReader, and the reader's Back clears it to bring the list
 * back. On the list, focus starts on the first LicenseRow; in the reader, focus stays on the root
 * box, which turns raw key presses into scroll steps or a return. BackRow ends both states,
 * calling the caller's onBack on the list and clearing the selection in the reader.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.data.LicenseText
import com.calrolia.tv.data.CALROLIA_ATTRIBUTIONS
import com.calrolia.tv.data.CALROLIA_LICENSE_TEXTS
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.launch

/**
 * Distance in raw pixels, not dp, moved by each Up or Down press in the reader. ScrollState clamps
 * every move to its range, so at offset 0 an Up press asking for -320 leaves the text at the top.
 */
private const val SCROLL_STEP_PX = 320

/**
 * The Open-source licenses screen. Lists every community component Calrolia is built with
 * (name + license shorthand + URL) plus a note that the Play Billing Library is Google's
 * proprietary SDK, then exposes the full license texts as readable scrollable screens.
 *
 * TV-first: list rows are crimson-ringed focusable rows; a full license text is a focusable
 * row that opens a scrollable reader (Silver body on Ink, [CalroliaColors.OnInk] headings)
 * with Back at the bottom.
 */
@Composable
fun LicensesScreen(onBack: () -> Unit) {
    // Null means the list is shown, and a non-null value is the text being read. It is remembered
    // above the early return, so it survives the switch between the two states.
    var openText by remember { mutableStateOf<LicenseText?>(null) }
    // Copied into a plain local so the null check below smart-casts it; a delegated var cannot be
    // smart-cast.
    val openNow = openText
    if (openNow != null) {
        LicenseTextReader(text = openNow, onBack = { openText = null })
        // Returning here skips the list, so its remembered scroll state and row focus state leave
        // the composition. When the reader closes, the list starts again at the top and the first
        // attribution row requests focus again.
        return
    }

    val scroll = rememberScrollState()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CalroliaColors.Ink),
    ) {
        // The outer column scrolls the whole page and centres the inner column, which is capped at
        // 820dp, on wide screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 80.dp, vertical = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 820.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                LegalNoticesSection()

                Spacer(modifier = Modifier.height(12.dp))

                // Only index 0 is told to take initial focus.
                CALROLIA_ATTRIBUTIONS.forEachIndexed { index, attribution ->
                    LicenseRow(
                        name = attribution.name,
                        license = attribution.license,
                        url = attribution.url,
                        autoFocus = index == 0,
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))
                PlayBillingNotice()
                Spacer(modifier = Modifier.height(12.dp))
                WindowsComponentsNotice()

                Spacer(modifier = Modifier.height(24.dp))
                OtherCompaniesTitle()

                Spacer(modifier = Modifier.height(24.dp))
                FullLicenseTextsTitle()

                // Each entry's click stores its own LicenseText, and that state change recomposes
                // this function into the reader branch above.
                CALROLIA_LICENSE_TEXTS.forEach { text ->
                    LicenseTextRow(
                        title = text.title,
                        onClick = { openText = text },
                    )
                }

                Spacer(modifier = Modifier.height(28.dp))
                // Leaves the screen through the caller's callback; unlike the reader's Back, it
                // never touches openText.
                BackRow(onClick = onBack)

                Spacer(modifier = Modifier.height(40.dp))
            }
        }
    }
}

/** Scrollable reader for one full license text: Ink ground, Silver body, Back at the bottom. */
@Composable
private fun LicenseTextReader(
    text: LicenseText,
    onBack: () -> Unit,
) {
    val scroll = rememberScrollState()
    // onKeyEvent cannot suspend, so the scroll animations are launched in this composition-bound
    // scope.
    val scope = rememberCoroutineScope()
    val readerFocus = remember { FocusRequester() }
    // Moves focus to the root box once on entry so that its key handler receives D-pad presses.
    // runCatching swallows the IllegalStateException that requestFocus throws if the requester is
    // not attached.
    LaunchedEffect(Unit) { runCatching { readerFocus.requestFocus() } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CalroliaColors.Ink)
            .focusRequester(readerFocus)
            .focusable(true)
            .onKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown acts, so a press triggers one action, and its KeyUp falls through
                // as unhandled.
                when (keyEvent.key) {
                    // Enter and centre confirm also return, so an OK press while the box holds
                    // focus exits the reader, not only a press on the Back row.
                    Key.Back, Key.Escape, Key.Enter, Key.DirectionCenter -> {
                        onBack()
                        true
                    }
                    // D-pad scrolling via raw key events.
                    Key.DirectionDown -> {
                        // Returning true consumes the press, so while the box holds focus, Down
                        // scrolls the text rather than moving focus elsewhere.
                        scope.launch { scroll.animateScrollBy(SCROLL_STEP_PX.toFloat()) }
                        true
                    }
                    Key.DirectionUp -> {
                        // Mirrors the Down case with a negative step, which scrolls back toward
                        // the top.
                        scope.launch { scroll.animateScrollBy(-SCROLL_STEP_PX.toFloat()) }
                        true
                    }
                    else -> false
                }
            },
    ) {
        // Uses the same padding and 820dp width cap as the list, so both states line up on screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 80.dp, vertical = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 820.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = text.title,
                    style = MaterialTheme.typography.displayLarge.copy(fontSize = 40.sp),
                    color = CalroliaColors.OnInk,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                // Describes the key handling on the root box above.
                Text(
                    text = "Press Up/Down to scroll; Back or OK to return.",
                    style = MaterialTheme.typography.labelMedium,
                    color = CalroliaColors.SilverDim,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
                // Monospace keeps space-aligned columns in plain-text license bodies lined up.
                Text(
                    text = text.body,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 14.sp,
                    ),
                    color = CalroliaColors.Silver,
                )

                Spacer(modifier = Modifier.height(28.dp))
                // Receives the reader's onBack, which clears openText instead of leaving the
                // screen.
                BackRow(onClick = onBack)

                Spacer(modifier = Modifier.height(40.dp))
            }
        }
    }
}

/**
 * One static license row: auto-focused only on the first row (focus must land *somewhere*).
 */
@Composable
private fun LicenseRow(
    name: String,
    license: String,
    url: String,
    autoFocus: Boolean,
) {
    // Mirrors focus events so that the background and border colours below can switch.
    var focused by remember { mutableStateOf(false) }
    val rowFocus = remember { FocusRequester() }

    // Only the first row requests focus, so initial focus has one owner. If CALROLIA_ATTRIBUTIONS
    // is empty, nothing requests focus on entry.
    if (autoFocus) {
        LaunchedEffect(Unit) { runCatching { rowFocus.requestFocus() } }
    }

    // focusRequester and onFocusChanged sit before focusable so they bind to its focus target.
    // clip comes before background and border so both follow the 8dp rounded shape, and the final
    // padding insets the content inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .focusRequester(rowFocus)
            .onFocusChanged { focused = it.isFocused }
            .focusable(true)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) CalroliaColors.SurfaceHigh else CalroliaColors.Surface)
            .border(
                width = 2.dp,
                color = if (focused) CalroliaColors.CrimsonBright else CalroliaColors.Outline,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The name takes weight 1f, so it gets the width left after the license label is measured;
        // long names wrap instead of pushing the label off the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = name,
                style = MaterialTheme.typography.titleMedium,
                color = CalroliaColors.OnInk,
                modifier = Modifier.weight(1f),
            )
            // The start padding keeps at least 16dp between the license shorthand and the name.
            Text(
                text = license,
                style = MaterialTheme.typography.labelMedium,
                color = CalroliaColors.Crimson,
                textAlign = TextAlign.End,
                modifier = Modifier.padding(start = 16.dp),
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // Shown as plain text, with no click handling.
        Text(
            text = url,
            style = MaterialTheme.typography.labelMedium,
            color = CalroliaColors.SilverDim,
        )
    }
}

/** A tappable row that opens a full license text ("Read" affordance on the right). */
@Composable
private fun LicenseTextRow(
    title: String,
    onClick: () -> Unit,
) {
    // Drives the focused colours in the same way as in LicenseRow.
    var focused by remember { mutableStateOf(false) }
    // The modifier chain differs from LicenseRow's in one way: clickable supplies both
    // focusability and OK activation, so this row can be selected. onFocusChanged sits before it
    // so it observes clickable's focus target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) CalroliaColors.SurfaceHigh else CalroliaColors.Surface)
            .border(
                width = 2.dp,
                color = if (focused) CalroliaColors.CrimsonBright else CalroliaColors.Outline,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = CalroliaColors.OnInk,
            modifier = Modifier.weight(1f),
        )
        // A fixed label at the end of the row; the title's weight keeps it pinned to the right
        // edge.
        Text(
            text = "Read",
            style = MaterialTheme.typography.labelMedium,
            color = CalroliaColors.Crimson,
        )
    }
}

/** The shared Back row that ends every screen in this flow. */
@Composable
private fun BackRow(onClick: () -> Unit) {
    // Same focus-to-colour mirroring as the other rows.
    var focused by remember { mutableStateOf(false) }
    // Uses the same modifier chain as LicenseTextRow, so Back looks and behaves like any other
    // selectable row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) CalroliaColors.SurfaceHigh else CalroliaColors.Surface)
            .border(
                width = 2.dp,
                color = if (focused) CalroliaColors.CrimsonBright else CalroliaColors.Outline,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight only stretches the label across the row, so the whole row width remains the
        // click target.
        Text(
            text = "Back",
            style = MaterialTheme.typography.titleMedium,
            color = CalroliaColors.OnInk,
            modifier = Modifier.weight(1f),
        )
    }
}
