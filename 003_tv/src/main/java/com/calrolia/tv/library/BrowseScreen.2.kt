/*
 * Draws pieces of the TV library browse screen: a poster wall, a header line and a row of media
 * flags. Wall only sets how the grid scrolls to focused items and hands all its data, focus
 * requesters and callbacks to wallGrid, which builds the grid. AlsoInHeader and MediaFlagsRow
 * multiply every text size and gap by the scale factor, so the caller's scale resizes them
 * together.
 */
package com.calrolia.tv.library

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.designsystem.minimalBringIntoView
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaFlags
import com.calrolia.tv.player.titleLineHeightSp
import com.calrolia.tv.ui.placeholder.PlaceholderContext

// ===========================================================================
// Wall
// ===========================================================================

@Composable
internal fun Wall(
    items: List<MediaCard>,
    layout: WallLayout,
    context: PlaceholderContext,
    gridState: LazyGridState,
    columns: Int,
    trackList: Boolean,
    playingRow: Int,
    onOpenRow: (Int) -> Unit,
    focusIndex: Int,
    onOpenCard: (MediaCard) -> Unit,
    onBack: () -> Unit,
    onPosterFocused: (Int) -> Unit,
    onBackFocused: () -> Unit,
    firstPosterReq: FocusRequester,
    backCardReq: FocusRequester,
    navFocusIndex: Int?,
    navFocusReq: FocusRequester,
    font: androidx.compose.ui.text.font.FontFamily,
    scale: Float,
) {
    // The grid scrolls with the minimal bring-into-view spec while focus moves between cards.
    CompositionLocalProvider(LocalBringIntoViewSpec provides minimalBringIntoView) {
        // Arguments are positional and in a different order from Wall's own parameters, so any
        // change to wallGrid's signature must be matched here one by one; several arguments share
        // a type (Int, FocusRequester, callbacks), and a swap between them would still compile.
        BrowseScreenKt.wallGrid(
            columns,
            gridState,
            backCardReq,
            onBackFocused,
            trackList,
            onBack,
            font,
            scale,
            focusIndex,
            firstPosterReq,
            navFocusIndex,
            navFocusReq,
            onPosterFocused,
            onOpenCard,
            context,
            onOpenRow,
            playingRow,
            layout,
            items,
        )
    }
}

// ===========================================================================
// HEADER · FLAGS
// ===========================================================================

@Composable
internal fun AlsoInHeader(text: String, font: androidx.compose.ui.text.font.FontFamily, scale: Float) {
    // Font size and line height come from the same 24 × scale base; at scale 1.5 the text is 36sp
    // and the padding is 12dp start, 33dp top and 15dp bottom.
    val fontSp = (24f * scale).sp
    // Kept to one line, a long header is cut off with an ellipsis instead of wrapping.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(start = (8f * scale).dp, top = (22f * scale).dp, bottom = (10f * scale).dp),
        color = Dark2,
        fontSize = fontSp,
        fontFamily = font,
        lineHeight = titleLineHeightSp(24f * scale).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
internal fun MediaFlagsRow(
    flags: MediaFlags,
    font: androidx.compose.ui.text.font.FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // The scaled gap goes only between chips that are actually drawn, so missing flags leave no
    // holes; with every flag null the Row is empty.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy((10f * scale).dp), verticalAlignment = Alignment.CenterVertically) {
        // Each flag is drawn only when it is non-null, always in this order; only the rating uses
        // RatingFlag instead of a plain FlagChip.
        flags.resolutionLabel?.let { FlagChip(it, font, scale) }
        flags.communityRating?.let { RatingFlag(it, font, scale) }
        flags.videoCodec?.let { FlagChip(it, font, scale) }
        flags.aspectRatio?.let { FlagChip(it, font, scale) }
        flags.audioCodec?.let { FlagChip(it, font, scale) }
        flags.audioChannelsLabel?.let { FlagChip(it, font, scale) }
    }
}
