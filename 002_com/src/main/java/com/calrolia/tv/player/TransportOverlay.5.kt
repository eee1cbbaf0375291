/*
 * Renders the subtitle picker and reports picks through onSelect, with null meaning subtitles off.
 * A single FocusRequester is handed only to entries whose id equals activeId, so autofocus lands
 * on the current selection.
 */
package com.calrolia.tv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.calrolia.tv.home.calroliaFontFamily

// Lays out the "Subtitles Off" entry and one entry per subtitle choice in a scrollable
// panel, and requests focus on the active entry when autoFocus is set.
@Composable
fun SubtitleMenu(
    choices: List<SubtitleChoice>,
    activeId: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
) {
    val font = calroliaFontFamily()
    val activeFocus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once on entering composition, after the items attach the
    // requester. It does not re-run when activeId changes. If no entry holds the requester,
    // requestFocus fails and runCatching drops the error.
    if (autoFocus) LaunchedEffect(Unit) { runCatching { activeFocus.requestFocus() } }
    // Modifier order matters: the panel stops growing at 280dp and scrolls beyond that. The
    // padding comes after the scroll, so it scrolls with the entries.
    Column(
        modifier =
            modifier
                .width(280.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xF0141414))
                .heightIn(max = 280.dp)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 8.dp),
    ) {
        // A null activeId marks this entry as selected.
        SubtitleMenuItem(
            label = "Subtitles Off",
            selected = activeId == null,
            font = font,
            focusRequester = if (activeId == null) activeFocus else null,
            onClick = { onSelect(null) },
        )
        // Entries match activeId by id, not label. With activeId "en", only choices with id "en"
        // show as selected and get focus.
        choices.forEach { choice ->
            SubtitleMenuItem(
                label = choice.label,
                selected = choice.id == activeId,
                font = font,
                focusRequester = if (choice.id == activeId) activeFocus else null,
                onClick = { onSelect(choice.id) },
            )
        }
    }
}
