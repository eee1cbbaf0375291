package com.calrolia.tv.detail

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import com.calrolia.tv.model.MediaCard

// This file shows one section of the detail screen's top-level declarations: focus and
// state helpers for the leaf hero, focus tracking for the action, child and back buttons,
// the folder grid content, and the icon tints. Members from other sections that this part uses:
//   @Composable fun ChildCard(card: MediaCard, onOpen: (MediaCard) -> Unit, font: FontFamily, s: Float)
//   private fun DrawScope.drawPlay(color: Color)
//   private fun DrawScope.drawBackChevron(color: Color)

private val White = Color(0xFFFFFFFF)

// Watched button in the leaf hero: it sits at the left/bottom edge, and only leads right
// when the resume button is shown.
private fun FocusProperties.watchedButtonFocus(showResume: Boolean) {
    left = FocusRequester.Cancel
    down = FocusRequester.Cancel
    // With resume shown, right is left to default focus search so it can reach that button.
    if (!showResume) {
        right = FocusRequester.Cancel
    }
}

// Toggles the watched flag; a watched item drops out of Resume.
private fun toggleWatched(
    onSetWatched: (Boolean) -> Unit,
    watched: MutableState<Boolean>,
    inResume: MutableState<Boolean>,
) {
    // The flag is flipped first, so the callback below gets the new value. Un-watching never puts
    // the item back in Resume.
    watched.value = !watched.value
    if (watched.value) {
        inResume.value = false
    }
    onSetWatched(watched.value)
}

// Remove-from-Resume button in the leaf hero: it sits at the right/bottom edge.
private fun FocusProperties.removeFromResumeButtonFocus() {
    right = FocusRequester.Cancel
    down = FocusRequester.Cancel
}

// Hides the resume button and bumps the counter that moves focus back to a remaining button.
private fun removeFromResume(
    onRemoveFromResume: () -> Unit,
    inResume: MutableState<Boolean>,
    recoverFocus: MutableState<Int>,
) {
    inResume.value = false
    // This is a counter rather than a flag, so every removal changes the value, even a repeated
    // one.
    recoverFocus.value = recoverFocus.value + 1
    // Local state is updated before the callback, so the button is already hidden whatever the
    // callback does.
    onRemoveFromResume()
}

private fun actionButtonFocusChanged(focused: MutableState<Boolean>, it: FocusState) {
    focused.value = it.isFocused
}

private fun DrawScope.drawActionPlayIcon(primary: Boolean) {
    drawPlay(if (primary) White else White.copy(alpha = 0.9f))
}

// Folder grid: one tile per child, keyed by the child's id.
private fun LazyGridScope.folderChildren(
    children: List<MediaCard>,
    onOpenChild: (MediaCard) -> Unit,
    font: FontFamily,
    s: Float,
) {
    // Lazy grid keys must be unique, so two children with the same id make the grid throw.
    itemsIndexed(children, key = { _, c -> c.id }) { _, card ->
        ChildCard(card, onOpenChild, font, s)
    }
}

private fun childCardFocusChanged(focused: MutableState<Boolean>, it: FocusState) {
    focused.value = it.isFocused
}

private fun backButtonFocusChanged(focused: MutableState<Boolean>, it: FocusState) {
    focused.value = it.isFocused
}

private fun DrawScope.drawBackButtonChevron(active: Boolean) {
    drawBackChevron(if (active) White else White.copy(alpha = 0.8f))
}

// Zero-pads a clock field to two digits.
private fun two(n: Long): String = n.toString().padStart(2, '0')
