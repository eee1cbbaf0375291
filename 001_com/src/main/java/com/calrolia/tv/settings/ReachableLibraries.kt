package com.calrolia.tv.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * Whether a collection type is reachable by default: movies and TV shows
 * are, every other (or missing) type is not.
 */
fun defaultReachable(collectionType: String?): Boolean = when (collectionType?.lowercase()) {
    "movies", "tvshows" -> true
    else -> false
}

/** A settings row showing [name] and its current [value] in a chip;
 *  clicking the row calls [onNext]. */
@Composable
fun ChoiceRow(name: String, value: String, onNext: () -> Unit, modifier: Modifier = Modifier) {
    // Drives the focus border. Clicking without focus does not change it.
    var focused by remember { mutableStateOf(false) }
    val selfFocus = remember { FocusRequester() }
    // selfFocus is remembered so the requester stays the same across recompositions. It is used
    // only when this row is not the page's first.
    val ends = settingsPageEnds(selfFocus)
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            // LEFT/RIGHT never leave the row; UP is only set for the page's
            // first row.
            .focusProperties {
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
                // A null UP leaves the default UP search in place for every row but the first.
                ends.up?.let { up = it }
            }
            .focusRequester(ends.requester)
            .settingsSafeEntry(ends)
            .readingControl()
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = interaction, indication = null, onClick = onNext)
            .border(
                width = 2.dp,
                color = if (focused) CalroliaColors.crimsonBright else Color.Transparent,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = CalroliaColors.onInk,
            style = MaterialTheme.typography.titleMedium,
        )
        // Value chip.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(CalroliaColors.surfaceVariant)
                .border(width = 1.dp, color = CalroliaColors.outline, shape = CircleShape)
                .padding(horizontal = 18.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = value,
                color = CalroliaColors.onInk,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** A per-library on/off row: the title, an optional [hint] line and an
 *  On/Off chip. Clicking toggles [on] through [onToggle] unless the row is
 *  disabled. */
@Composable
fun ReachableLibraryRow(
    name: String,
    on: Boolean,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    enabled: Boolean = true,
    hint: String? = null,
) {
    var focused by remember { mutableStateOf(false) }
    val selfFocus = remember { FocusRequester() }
    val ends = settingsPageEnds(selfFocus)
    // Focus is requested through ends.requester, not selfFocus, because the first row attaches the
    // page's requester and selfFocus would then not be attached.
    if (autoFocus) {
        // Request focus once; a failed request is ignored.
        LaunchedEffect(Unit) { runCatching { ends.requester.requestFocus() } }
    }
    val interaction = remember { MutableInteractionSource() }
    // A disabled row stays focusable and clickable. Only the toggle call is skipped, so D-pad
    // navigation still passes through it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            // LEFT/RIGHT never leave the row; UP is only set for the page's
            // first row.
            .focusProperties {
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
                ends.up?.let { up = it }
            }
            .focusRequester(ends.requester)
            .settingsSafeEntry(ends)
            .readingControl()
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = interaction, indication = null, onClick = { if (enabled) onToggle(!on) })
            .border(
                width = 2.dp,
                color = if (focused) CalroliaColors.crimsonBright else Color.Transparent,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the remaining width, which keeps the chip at the right edge
        // however long the name is.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                color = if (enabled) CalroliaColors.onInk else CalroliaColors.silverDim,
                style = MaterialTheme.typography.titleMedium,
            )
            // Without a hint no second line is composed, so the row is only as tall as the title.
            if (hint != null) {
                Text(
                    text = hint,
                    modifier = Modifier.padding(top = 2.dp),
                    color = CalroliaColors.silverDim,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // When on, the chip's border uses the fill colour, so the chip shows no separate outline.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(if (on) CalroliaColors.crimson else CalroliaColors.surfaceVariant)
                .border(width = 1.dp, color = if (on) CalroliaColors.crimson else CalroliaColors.outline, shape = CircleShape)
                .padding(horizontal = 18.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = if (on) "On" else "Off",
                color = if (on) CalroliaColors.onAccent else CalroliaColors.silverDim,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * This row's place in the settings page's focus ring, resolved from
 * [LocalSettingsFocusWraps]. Without wraps the row simply uses [own].
 * The row that claims the first slot for the current epoch takes the
 * page's first requester and borders UP at the wrap's last requester, or
 * cancels UP when the page doesn't wrap. Every other row keeps [own] and
 * carries the wraps when it was granted the safe entry.
 */
@Composable
fun settingsPageEnds(own: FocusRequester): SettingsPageEnds {
    // Outside a settings page the row keeps its own requester and the default UP search.
    val wraps = LocalSettingsFocusWraps.current ?: return SettingsPageEnds(own, null)
    val epoch = wraps.epoch
    // The claim is remembered per epoch, so each row claims at most once per epoch and a new epoch
    // makes every row claim again.
    val isFirst = remember(epoch) { wraps.claimFirst() }
    if (!isFirst) {
        // Only rows that lost the first slot ask for the safe entry, so the first row never
        // carries the wraps.
        val granted = remember(wraps.epoch) { wraps.claimSafeEntry() }
        return SettingsPageEnds(own, null, if (granted) wraps else null)
    }
    // The first row takes the page's first requester, so focus moved to that requester lands here.
    // UP goes to the last requester only when the page wraps; otherwise Cancel keeps focus from
    // leaving the top.
    return SettingsPageEnds(
        wraps.first,
        if (wraps.wrap) wraps.last else FocusRequester.Cancel,
    )
}

/** Applies the background safe entry when [ends] carries a granted claim. */
fun Modifier.settingsSafeEntry(ends: SettingsPageEnds): Modifier =
    settingsSafeEntry(ends.safeEntryOf, ends.safeEntryOf != null)
