/*
 * Draws a D-pad-focusable profile control for a TV screen: a chip naming the active profile, a
 * picker column of household rows plus an add row, and a full-screen scrim to host the picker. The
 * chip and each row keep a local focused flag, set from onFocusChanged, and redraw their fill,
 * border and monogram from it. The picker shows an error, a loading line or the rows. When the
 * rows appear it asks focus to land on the current profile, or else on the top row. Choosing a row
 * calls back with that row's member, or calls onAdd.
 */
package com.calrolia.tv.members

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.designsystem.CalroliaColors

/**
 * The profile control, D-pad focusable: a chip that names who is on and opens the picker on
 * select, and the picker column it opens.
 */

private val CHIP_REST = Color(0x99101014)
/**
 * The resting fill and outline are drawn only while the chip lacks focus. With focus, the theme's
 * surfaceVariant and crimsonBright replace them.
 */
private val CHIP_OUTLINE = Color(0x66C5C5C5)

/** The profile chip: a monogram circle and the profile's own name, the whole chip one focus
 *  target. OK opens the picker. When [escape] is set, left, up and down move focus to it and
 *  right goes nowhere. */
@Composable
fun ProfileChipButton(
    chip: ProfileChip,
    focusRequester: FocusRequester? = null,
    escape: FocusRequester? = null,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    onFocusChange: (Boolean) -> Unit = {},
) {
    // Starts false and changes only through onFocusChanged, so the chip draws unfocused until
    // focus actually arrives.
    var focused by remember { mutableStateOf(false) }
    // With indication set to null there is no ripple or press highlight, so the colour swap below
    // is the only visual feedback.
    val source = remember { MutableInteractionSource() }
    // The focusRequester, focusProperties and onFocusChanged modifiers sit before clickable, which
    // holds the focus target they act on and observe. clip, background and border come after
    // clickable, so they shape only what is drawn, not the clickable area.
    Row(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            // Left, up and down lead to the escape target; right is cancelled.
            .then(
                escape?.let {
                    // Captures escape as it. Without escape the chip gets a plain Modifier and
                    // keeps the default focus search in every direction.
                    Modifier.focusProperties {
                        right = FocusRequester.Cancel
                        left = it
                        up = it
                        down = it
                    }
                } ?: Modifier,
            )
            .onFocusChanged {
                // Both the local flag and the caller get the same value on every change, so a
                // caller can follow whether the chip holds focus.
                focused = it.isFocused
                onFocusChange(it.isFocused)
            }
            .clickable(interactionSource = source, indication = null, onClick = onOpen)
            .clip(RoundedCornerShape(24.dp))
            .background(if (focused) CalroliaColors.surfaceVariant else CHIP_REST)
            .border(
                width = 2.dp,
                color = if (focused) CalroliaColors.crimsonBright else CHIP_OUTLINE,
                shape = RoundedCornerShape(24.dp),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The monogram fills with the accent colour in step with the chip's focus.
        Monogram(chip.monogram, 28.dp, 14.sp, lit = focused)
        Spacer(Modifier.width(10.dp))
        // Capped at 160dp and one line, so a long name ends in an ellipsis rather than widening
        // the chip.
        Text(
            text = chip.name,
            modifier = Modifier.widthIn(max = 160.dp),
            color = CalroliaColors.onInk,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 15.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** The profile picker: the household's people and an Add a profile row, in a column of bounded
 *  width. [heading], when not null, is drawn above the rows; [actionLine], when not blank, follows
 *  it in the accent color. A [loadError] replaces the rows, as does a loading line while
 *  [loading]. */
@Composable
fun ProfilePopover(
    rows: List<ProfileRow>,
    loading: Boolean,
    loadError: String?,
    actionLine: String?,
    busy: Boolean,
    onPick: (HouseholdMemberRow) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
    heading: String? = "Who's watching?",
) {
    // The shape is clipped before the fill and reused by the border, so both follow the same 16dp
    // corners. Padding comes last, so it insets only the content.
    Column(
        modifier = modifier
            // Bounded width, content height.
            .widthIn(min = 300.dp, max = 380.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(CalroliaColors.ink)
            .border(2.dp, CalroliaColors.outline, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Only null hides the heading. actionLine below is also skipped when blank.
        if (heading != null) {
            Text(
                text = heading,
                modifier = Modifier.padding(bottom = 10.dp),
                color = CalroliaColors.silverDim,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // isNullOrBlank lets Kotlin treat actionLine as a non-null String inside this branch.
        if (!actionLine.isNullOrBlank()) {
            Text(
                text = actionLine,
                modifier = Modifier.padding(bottom = 8.dp),
                color = CalroliaColors.crimsonBright,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        when {
            // The branches are checked in order, so an error wins even while loading is true. In
            // both of the first two cases, rows is not drawn at all.
            loadError != null -> Text(
                text = loadError,
                color = CalroliaColors.silverDim,
                style = MaterialTheme.typography.labelMedium,
            )
            loading -> Text(
                text = "Reading who lives here...",
                color = CalroliaColors.silverDim,
                style = MaterialTheme.typography.labelMedium,
            )
            else -> {
                // Land the cursor on whoever is watching (else the top row).
                val landing = rows.indexOfFirst { it is ProfileRow.Person && it.current }
                    .takeIf { it >= 0 } ?: 0
                // A long household scrolls inside the column.
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Worked case: rows [Person(current=false), Person(current=true), Add] give
                    // landing 1, so the second row asks for focus. With no current person,
                    // indexOfFirst gives -1, which becomes 0, so the top row asks. For an empty
                    // list no row exists to take focus.
                    rows.forEachIndexed { index, row ->
                        when (row) {
                            is ProfileRow.Person -> ProfilePersonRow(
                                row = row,
                                autoFocus = index == landing,
                                enabled = !busy,
                                onPick = { onPick(row.member) },
                            )
                            // The add row can auto-focus only when it sits at the landing index.
                            // That happens when it is the first row and no person is current.
                            ProfileRow.Add -> AddProfileRow(
                                autoFocus = index == landing,
                                enabled = !busy,
                                onAdd = onAdd,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One household person: a monogram, the name, an optional secret caption, and a badge. Selecting
 * the row calls onPick unless the picker is busy.
 */
@Composable
private fun ProfilePersonRow(
    row: ProfileRow.Person,
    autoFocus: Boolean,
    enabled: Boolean,
    onPick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    if (autoFocus) {
        // LaunchedEffect(Unit) runs once when the row enters composition, so later recompositions
        // do not pull focus back here. runCatching drops any exception from requestFocus, such as
        // one thrown when the requester is not yet attached.
        LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    }
    val source = remember { MutableInteractionSource() }
    // While busy, the row's clickable is disabled, so selecting it does not call onPick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onPick)
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) CalroliaColors.surfaceVariant else CalroliaColors.surface)
            .border(
                width = 2.dp,
                color = if (focused) CalroliaColors.crimsonBright else CalroliaColors.outline,
                shape = RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Monogram(row.monogram, 36.dp, 16.sp, lit = focused)
        Spacer(Modifier.width(12.dp))
        // The name column and the badge both carry weight 1. They share the width left after the
        // monogram and spacers, and the badge, with fill=false, need not fill its share.
        Column(modifier = Modifier.weight(1f)) {
            // Long names truncate to one line.
            Text(
                text = row.name,
                color = CalroliaColors.onInk,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Which secret the profile needs, if any.
            secondLineFor(row)?.let {
                Text(
                    text = it,
                    color = CalroliaColors.silverDim,
                    style = MaterialTheme.typography.labelMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // Badge the current profile, else the owner.
        val badge = when {
            // current is checked first, so a current profile that is also the owner shows
            // "Watching" and not "Owner".
            row.current -> "Watching"
            row.owner -> "Owner"
            else -> null
        }
        if (badge != null) {
            Spacer(Modifier.width(10.dp))
            Text(
                text = badge,
                modifier = Modifier.weight(1f, fill = false),
                color = if (row.current) CalroliaColors.crimsonBright else CalroliaColors.silverDim,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * The row that starts adding a profile. It is drawn like a person row but has a fixed "+" monogram
 * and label. Its focus and busy handling match ProfilePersonRow.
 */
@Composable
private fun AddProfileRow(
    autoFocus: Boolean,
    enabled: Boolean,
    onAdd: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    if (autoFocus) {
        LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    }
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onAdd)
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) CalroliaColors.surfaceVariant else CalroliaColors.surface)
            .border(
                width = 2.dp,
                color = if (focused) CalroliaColors.crimsonBright else CalroliaColors.outline,
                shape = RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "+" uses 20sp rather than the 16sp of person monograms in the same 36dp circle.
        Monogram("+", 36.dp, 20.sp, lit = focused)
        Spacer(Modifier.width(12.dp))
        // The label truncates to one line.
        Text(
            text = "Add a profile",
            color = CalroliaColors.onInk,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** The caption under a profile's name: which secret it needs, null when it needs none. */
fun secondLineFor(row: ProfileRow.Person): String? = when (row.secret) {
    // The when is used as an expression with no else, so Kotlin requires every MemberSecret value
    // to have a branch.
    MemberSecret.NONE -> null
    MemberSecret.PIN -> "Needs a PIN"
    MemberSecret.PASSWORD -> "Needs a password"
}

/** A monogram circle, filled with the accent color while lit. */
@Composable
private fun Monogram(text: String, size: Dp, fontSize: TextUnit, lit: Boolean) {
    // Clipping to CircleShape before the fill makes a circle of the given size. Its fill uses
    // crimson while lit, whereas focused borders elsewhere use crimsonBright.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (lit) CalroliaColors.crimson else CalroliaColors.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = CalroliaColors.onInk,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
            ),
            textAlign = TextAlign.Center,
        )
    }
}

/** A screen-filling scrim with its content anchored to the top end. */
@Composable
fun ProfileOverlay(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // fillMaxSize and background come before padding, so the scrim covers the whole screen. The
    // content is inset 24dp and 20dp from its edges.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SCRIM)
            .padding(horizontal = 24.dp, vertical = 20.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        // TopEnd anchors the content to the top right in a left-to-right layout and to the top
        // left in a right-to-left one.
        content()
    }
}

/**
 * A private top-level value, used only as the overlay's scrim fill.
 */
private val SCRIM = Color(0xB3000000)
