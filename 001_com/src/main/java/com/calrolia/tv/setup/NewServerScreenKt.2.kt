/*
 * Shows pasted text in a bordered box that scrolls both ways, and links that box to a
 * PasteReading. The reading receives the box's layout coordinates through reading.card, sizes the
 * box via FitToBandElement, and owns the vertical scroll state reading.file, so it can move the
 * view. Down and Up key presses go to reading.down and reading.up together with a coroutine scope.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors

// A monospace, horizontally and vertically scrollable paste box with focus handling and
// up/down key navigation through the reading.
@Composable
internal fun PasteFile(
    text: String,
    reading: PasteReading,
    focus: FocusRequester,
) {
    // Scope tied to this composition; work that reading.down or reading.up launches with it is
    // cancelled when the box leaves the screen.
    val scope = rememberCoroutineScope()
    var focused by remember { mutableStateOf(false) }
    // The box can only take focus in keyboard (D-pad) input mode, so touching it does not focus
    // it.
    val inputMode = LocalInputModeManager.current
    // A D-pad Down/Up press on the focused box moves through the file.
    val box = Modifier
        .fillMaxWidth()
        .onGloballyPositioned { reading.card = it }
        .focusProperties { canFocus = inputMode.inputMode == InputMode.Keyboard }
        .focusRequester(focus)
        .onFocusChanged {
            // This focus flag is used only to switch the border's width and colour.
            focused = it.isFocused
        }
        // Sizes the box to the reading's visible band.
        .then(FitToBandElement(reading))
        .onKeyEvent {
            // Only KeyDown is handled, so a press and its release move the view once; returning
            // false leaves the event to other handlers.
            if (it.type != KeyEventType.KeyDown) return@onKeyEvent false
            // Whatever reading.down or reading.up returns is reported as consumed; other keys
            // return false so normal focus movement still works.
            when (it.key) {
                Key.DirectionDown -> reading.down(scope)
                Key.DirectionUp -> reading.up(scope)
                else -> false
            }
        }
        .focusable()
        .clip(RoundedCornerShape(8.dp))
        .background(CalroliaColors.surface)
        .border(
            // Transparent dpad-focus-indicatie: focus verandert alleen de rand, nooit de achtergrond.
            if (focused) 2.dp else 1.dp,
            if (focused) CalroliaColors.crimsonBright else CalroliaColors.outline,
            RoundedCornerShape(8.dp),
        )
    // The paste box height is capped, lower on compact screens; vertical scrolling still
    // reveals the rest of a long paste.
    val metrics = LocalWizardMetrics.current
    val maxHeight = if (metrics.compact) 280.dp else 620.dp
    // heightIn comes before verticalScroll, so the scroll area has a bounded height. The
    // horizontal scroll gives the text unlimited width, so long lines stay unwrapped. Padding sits
    // inside the scrolled content.
    Box(
        modifier = box
            .heightIn(max = maxHeight)
            .verticalScroll(reading.file)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The monospace font with a fixed 17sp line height keeps columns aligned and line spacing
        // even.
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp, lineHeight = 17.sp),
            color = CalroliaColors.silver,
            fontFamily = FontFamily.Monospace,
        )
    }
}
