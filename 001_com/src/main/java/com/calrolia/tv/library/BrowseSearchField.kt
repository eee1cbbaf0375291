package com.calrolia.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.designsystem.textEntryFocus

import kotlinx.coroutines.delay

/**
 * The name-search input for the Browse toolbar. Typing reports the trimmed query upward after a
 * short debounce. DOWN, Enter and the centre key commit and hand off via [onLeave]; LEFT/RIGHT do
 * not move focus off the field. The caret and the focus frame use the crimson accent.
 */
@Composable
@Suppress("LongParameterList")
fun BrowseSearchField(
    query: String,
    onQuery: (String) -> Unit,
    onLeave: () -> Unit,
    requester: FocusRequester,
    font: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
    /** Text to put into the field once; [onSeedConsumed] is called after it is applied. */
    seed: String? = null,
    onSeedConsumed: () -> Unit = {},
) {
    // `text` is the live field content; `committed` is the last string reported upward. They are
    // decoupled so the 300ms debounce can coalesce a burst of keystrokes into one query, and so a
    // query change originating from outside can be told apart from one this field emitted itself.
    val text = remember { mutableStateOf(query) }
    // Starting equal to query means nothing is reported on first composition.
    val committed = remember { mutableStateOf(query) }
    val focused = remember { mutableStateOf(false) }

    // Debounce 300ms so a fast typist does not fire one query per keystroke.
    LaunchedEffect(text.value) {
        // Each change of text restarts this effect and cancels the pending delay, which is what
        // makes it a debounce. Comparing the trimmed text means that adding or removing
        // surrounding spaces never schedules a report.
        if (text.value.trim() == committed.value) return@LaunchedEffect
        delay(300)
        commit(onQuery, committed, text.value)
    }

    // Seed: applied to the field once, then reported as consumed.
    LaunchedEffect(seed) {
        if (seed != null) {
            // Only text is set, so the seed reaches onQuery through the debounce 300ms later,
            // unless its trimmed form is already committed.
            text.value = seed
            onSeedConsumed()
        }
    }
    // Resync when the query changes from outside this field.
    LaunchedEffect(query) {
        if (query != committed.value) {
            // committed is updated before text, so the debounce run for the new text finds them
            // equal and does not echo the query back. A query with surrounding spaces would still
            // be re-reported in trimmed form.
            committed.value = query
            text.value = query
        }
    }

    Box(
        modifier = modifier
            // Field shortcuts, checked on key-DOWN. DOWN, Enter and the centre key commit and hand
            // off. ESC/Back on an empty field leaves; on a non-empty field it clears the query and
            // stays. UP is consumed so focus does not move up from the field.
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (e.key) {
                    // Committing here skips the 300ms wait. When the delay already pending for
                    // this text ends, commit finds the value already reported and returns.
                    Key.DirectionDown, Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                        commit(onQuery, committed, text.value)
                        onLeave()
                        true
                    }
                    Key.Back, Key.Escape -> {
                        if (text.value.isEmpty()) {
                            onLeave()
                        } else {
                            // The clear is reported at once rather than debounced. The effect that
                            // the empty text triggers then sees "" equal to committed and returns.
                            text.value = ""
                            commit(onQuery, committed, "")
                        }
                        true
                    }
                    // Returning true for UP with no action keeps focus in the field.
                    Key.DirectionUp -> true
                    else -> false
                }
            }
            .clip(RoundedCornerShape(6f.dp * scale))
            .background(sidebarPlate)
            .border(
                width = 2f.dp * scale,
                color = if (focused.value) crimson else dark3,
                shape = RoundedCornerShape(6f.dp * scale),
            )
            .padding(horizontal = 16f.dp * scale, vertical = 8f.dp * scale),
    ) {
        BasicTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                // Cancel the horizontal focus search so Left/Right move the text cursor instead of
                // moving focus off this field.
                .focusProperties {
                    left = FocusRequester.Cancel
                    right = FocusRequester.Cancel
                }
                // Shared text-entry focus handling from the design system.
                .textEntryFocus()
                .onFocusChanged { focused.value = it.isFocused },
            textStyle = TextStyle(
                color = white,
                fontSize = 24f.sp * scale,
                fontFamily = font,
            ),
            // Exact search text, not a sentence: no capitalization or autocorrect, and the IME
            // action is Search so Enter is reported to onSearch below.
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = false,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(
                onSearch = {
                    commit(onQuery, committed, text.value)
                    onLeave()
                },
            ),
            singleLine = true,
            cursorBrush = SolidColor(crimson),
            decorationBox = { inner ->
                if (text.value.isEmpty()) {
                    Text(
                        text = "SEARCH",
                        color = dark3,
                        fontSize = 24f.sp * scale,
                        fontFamily = font,
                    )
                }
                inner()
            },
        )
    }
}

/**
 * Trims the value, records it as committed and reports it, but only when it differs from the last
 * reported string.
 */
private fun commit(onQuery: (String) -> Unit, committed: MutableState<String>, value: String) {
    val v = value.trim()
    // Reporting only on change makes repeated commits harmless. If "dune" was committed, a later
    // commit of "dune " does nothing, so Enter after the debounce has already fired does not
    // report twice.
    if (v == committed.value) return
    committed.value = v
    onQuery(v)
}
