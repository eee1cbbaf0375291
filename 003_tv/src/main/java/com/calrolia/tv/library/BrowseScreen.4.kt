/*
 * Shows a live clock and exposes read/write helpers for shared screen state. WallClock holds the
 * current clock in remembered state and refreshes it from a loop that runs while it is composed.
 * It stacks a bottom-aligned time and am/pm row above a right-aligned date line, with every size
 * multiplied by scale. The helper pairs read and write the value of a caller-owned MutableState,
 * so writes recompose whatever reads it.
 */
package com.calrolia.tv.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.home.currentClock
import kotlinx.coroutines.delay

/** Live calendar clock (crimson h:mm + dark am/pm, then a date line). */
@Composable
internal fun WallClock(font: FontFamily, scale: Float, modifier: Modifier = Modifier) {
    // Starting from currentClock() means the first frame already shows the time, and remember
    // keeps the value across recompositions.
    var clock by remember { mutableStateOf(currentClock()) }
    // Refresh once a second.
    LaunchedEffect(Unit) {
        // The Unit key starts this loop once per composition entry; leaving composition cancels it
        // at delay.
        while (true) {
            delay(1000)
            // Each update comes 1000 ms after the previous one, so a minute change can show up to
            // about a second late.
            clock = currentClock()
        }
    }
    Column(modifier = modifier, horizontalAlignment = Alignment.End) {
        Row(verticalAlignment = Alignment.Bottom) {
            // At scale 1.0 this gives 52sp time, 38sp am/pm and 26sp date; at scale 0.5 it gives
            // 26, 19 and 13.
            Text(
                text = clock.time,
                color = Crimson,
                fontSize = (52f * scale).sp,
                fontFamily = font,
            )
            Text(
                text = clock.amPm,
                color = Dark3,
                fontSize = (38f * scale).sp,
                fontFamily = font,
                modifier = Modifier.padding(start = (6f * scale).dp),
            )
        }
        Text(
            text = clock.date,
            color = Dark2,
            fontSize = (26f * scale).sp,
            fontFamily = font,
        )
    }
}

/** Reads the browse screen's presentation state. */
fun readBrowseState(state: MutableState<LibraryUiState>): LibraryUiState = state.value
/**
 * Assigning value makes readers of this state, such as readBrowseState callers in composition,
 * recompose.
 */
internal fun writeBrowseState(state: MutableState<LibraryUiState>, value: LibraryUiState) { state.value = value }

/** Reads the total title count. */
fun readTotal(state: MutableState<Int>): Int = state.value
internal fun writeTotal(state: MutableState<Int>, value: Int) { state.value = value }

/** Reads the "a load-more is in flight" flag. */
internal fun readLoadingMore(state: MutableState<Boolean>): Boolean = state.value
internal fun writeLoadingMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
