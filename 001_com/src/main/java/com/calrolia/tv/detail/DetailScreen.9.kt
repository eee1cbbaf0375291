/*
 * Renders the detail screen. It draws an optional backdrop, then chooses one body: a load failure,
 * a loading status, a folder listing or the leaf hero. It draws the back button last. Sizes come
 * from a factor that maps a 1920-wide design onto the available width. The small helpers below
 * read and write hover and focus flags, and they block D-pad focus from leaving a control in
 * chosen directions. Two of them update watched and resume state locally before they call back to
 * the owner.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import coil3.compose.AsyncImage
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.purchased.PurchasedTitle

/**
 * Tint for the action icon, full opacity for the primary action and slightly faded otherwise.
 */
private val White = Color(0xFFFFFFFF)

/**
 * Detail screen content: the backdrop, then a load error, a loading status, a folder listing
 * or the leaf hero, and the back button.
 */
@Composable
internal fun DetailContent(
    detail: MediaDetail?,
    loadError: String?,
    onRetry: (() -> Unit)?,
    font: FontFamily,
    children: List<MediaCard>,
    onOpenChild: (MediaCard) -> Unit,
    onPlay: (Long) -> Unit,
    onSetWatched: ((Boolean) -> Unit)?,
    onRemoveFromResume: (() -> Unit)?,
    onRead: ((Int?) -> Unit)?,
    onView: (() -> Unit)?,
    onDownload: (() -> Unit)?,
    downloadState: DownloadButtonUi?,
    onWatchPurchased: ((PurchasedTitle) -> Unit)?,
    actionNote: String?,
    onBack: () -> Unit,
    boxWithConstraints: BoxWithConstraintsScope,
) {
    // Layout is designed for a 1920-wide screen and scaled to the available width.
    val scale = boxWithConstraints.maxWidth.value / 1920f

    // Backdrop fills the screen, content renders over it, and the back button sits top-left.
    detail?.backdropUrl?.let {
        // The backdrop is composed only when a backdrop URL exists. It is composed first so that
        // every later element draws above it.
        AsyncImage(
            model = it,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
    }

    when {
        // The branches are checked in order, so an error is shown only while detail is null. Once
        // detail exists, loadError has no effect here.
        detail == null && loadError != null -> LoadFailed(loadError, onRetry, font, scale)
        detail == null -> StatusText("Loading...", font, scale)
        // Here detail is known to be non-null from the two branches above.
        detail.isFolder -> FolderView(detail, children, onOpenChild, font, scale)
        else -> boxWithConstraints.LeafHero(
            detail = detail,
            onPlay = onPlay,
            onSetWatched = onSetWatched ?: {},
            onRemoveFromResume = onRemoveFromResume ?: {},
            onRead = onRead ?: {},
            onView = onView ?: {},
            onDownload = onDownload,
            downloadState = downloadState,
            onWatchPurchased = onWatchPurchased,
            actionNote = actionNote,
            s = scale,
            font = font,
        )
    }

    // The back button comes after the body, so it draws on top of it.
    BackButton(
        onBack = onBack,
        font = font,
        scale = scale,
        modifier = with(boxWithConstraints) { Modifier.align(Alignment.TopStart) },
    )
}

private fun isChildCardHovered(hovered: State<Boolean>) = hovered.value
private fun isChildCardFocused(focused: MutableState<Boolean>) = focused.value
internal fun setChildCardFocused(focused: MutableState<Boolean>, value: Boolean) { focused.value = value }
private fun isBackButtonHovered(hovered: State<Boolean>) = hovered.value
private fun isBackButtonFocused(focused: MutableState<Boolean>) = focused.value
internal fun setBackButtonFocused(focused: MutableState<Boolean>, value: Boolean) { focused.value = value }
/**
 * Pads a value to two digits: 5 gives "05", while 123 stays "123" because padStart never
 * truncates.
 */
private fun Long.formatClockTwo() = toString().padStart(2, '0')
private fun ignoreBoolean(it: Boolean) {}
private fun ignoreInt(it: Int?) {}
/**
 * Setting a direction to Cancel stops focus from moving out of the control that way.
 */
private fun FocusProperties.cancelLeftUpRight() {
    left = FocusRequester.Cancel
    up = FocusRequester.Cancel
    right = FocusRequester.Cancel
}
private fun FocusProperties.cancelLeftUpA() {
    left = FocusRequester.Cancel
    up = FocusRequester.Cancel
}
private fun FocusProperties.cancelUpRightA() {
    up = FocusRequester.Cancel
    right = FocusRequester.Cancel
}
private fun FocusProperties.cancelLeftUpB() {
    left = FocusRequester.Cancel
    up = FocusRequester.Cancel
}
private fun FocusProperties.cancelUpRightB() {
    up = FocusRequester.Cancel
    right = FocusRequester.Cancel
}
private fun FocusProperties.cancelLeftUpRightB() {
    left = FocusRequester.Cancel
    up = FocusRequester.Cancel
    right = FocusRequester.Cancel
}
private fun FocusProperties.cancelLeftUpC() {
    left = FocusRequester.Cancel
    up = FocusRequester.Cancel
}
private fun FocusProperties.cancelUpRightC() {
    up = FocusRequester.Cancel
    right = FocusRequester.Cancel
}
private fun FocusProperties.cancelLeftUpRightC() {
    left = FocusRequester.Cancel
    up = FocusRequester.Cancel
    right = FocusRequester.Cancel
}
/**
 * For example, with hasPrimaryAction true, showResume false and no download, left, down and right
 * are blocked and only up can move focus.
 */
private fun FocusProperties.cancelDirections(
    hasPrimaryAction: Boolean,
    showResume: Boolean,
    download: DownloadButtonUi?,
) {
    left = FocusRequester.Cancel
    down = FocusRequester.Cancel
    if (!hasPrimaryAction) up = FocusRequester.Cancel
    if (!showResume && download == null) right = FocusRequester.Cancel
}

/**
 * The watched flag flips first. A new value of true also clears inResume, so a title marked
 * watched drops out of resume locally. The callback then receives the new value.
 */
private fun toggleWatched(
    onSetWatched: (Boolean) -> Unit,
    watched: MutableState<Boolean>,
    inResume: MutableState<Boolean>,
) {
    watched.value = !watched.value
    if (watched.value) inResume.value = false
    onSetWatched(watched.value)
}
/**
 * Right stays open only when a download control is present to move to.
 */
private fun FocusProperties.cancelRightDown(download: DownloadButtonUi?) {
    if (download == null) right = FocusRequester.Cancel
    down = FocusRequester.Cancel
}
/**
 * Each call raises the counter by one, so code that observes the counter can react even when
 * inResume was already false.
 */
private fun removeFromResume(
    onRemoveFromResume: () -> Unit,
    inResume: MutableState<Boolean>,
    recoverFocus: MutableState<Int>,
) {
    inResume.value = false
    recoverFocus.value = recoverFocus.value + 1
    onRemoveFromResume()
}
private fun FocusProperties.cancelRightDownB() {
    right = FocusRequester.Cancel
    down = FocusRequester.Cancel
}
/**
 * Mirrors the focus event into state that the action's appearance can read.
 */
private fun onActionFocusChanged(focused: MutableState<Boolean>, it: FocusState) {
    focused.value = it.isFocused
}
/**
 * Primary actions draw the play glyph in opaque white, and others draw it at 0.9 alpha.
 */
internal fun drawActionIcon(primary: Boolean, canvas: DrawScope) {
    canvas.drawPlay(if (primary) White else White.copy(alpha = 0.9f))
}
/**
 * Keys each child by its id alone and ignores the index, so a child keeps its key when the list is
 * reordered.
 */
internal val folderChildId = { index: Int, child: MediaCard -> child.id }
