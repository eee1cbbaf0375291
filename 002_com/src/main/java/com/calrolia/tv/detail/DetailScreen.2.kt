/*
 * Renders the hero area of a TV media detail screen: darkening gradients over the full area, a
 * poster with a resume progress bar, text about the item, and focusable action buttons. LeafHero
 * draws the gradients and a bottom-aligned row, and hands the metadata line to MetaRow and each
 * button to ActionButton. formatClock turns the resume position into a label. Watched,
 * resume-visibility and focus-recovery state live in LeafHero, keyed on the item id, and user
 * actions go back to the caller through the onPlay, onSetWatched and onRemoveFromResume callbacks.
 * Every size is multiplied by the scale factor s.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import coil3.compose.AsyncImage
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.ui.placeholder.PlaceholderArt
import com.calrolia.tv.ui.placeholder.placeholderKindForItem
import com.calrolia.tv.ui.placeholder.showServerPoster

// Palette.
private val White = Color(0xFFFFFFFF)
/**
 * Crimson is the accent colour, used for the primary button, the progress fill and the community
 * rating.
 */
private val Crimson = Color(0xFFC8102E)
private val Ink = Color(0xFF0A0B0D)
/**
 * Dim and Dim2 share the same grey but differ in alpha (0xCC against 0x99), so Dim2 reads fainter;
 * it is used for separators and genres.
 */
private val Dim = Color(0xCCC5C5C5)
private val Dim2 = Color(0x99C5C5C5)
/**
 * Fills the poster box behind the image or placeholder, so the box is never see-through while the
 * image loads.
 */
private val Fallback = Color(0xFF181818)

/* ----------------------------------------------------------------------------
 * Leaf layout: full-bleed backdrop gradients, bottom-left poster, metadata
 * and actions.
 * ------------------------------------------------------------------------- */

@Composable
private fun BoxScope.LeafHero(
    detail: MediaDetail,
    onPlay: (Long) -> Unit,
    onSetWatched: (Boolean) -> Unit,
    onRemoveFromResume: () -> Unit,
    font: FontFamily,
    s: Float,
) {
    // This requester is attached to whichever primary button is shown, Resume or Play, so initial
    // focus lands there.
    val playFocus = remember { FocusRequester() }
    // Keyed on Unit, so it runs once when the hero enters composition; runCatching keeps a failed
    // focus request, such as one made before the requester is attached, from throwing.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }

    // Solid Ink at the left edge fades to transparent by 82% of the width, keeping the left-side
    // text readable; both gradient boxes are declared before the Row so they sit beneath it.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    0f to Ink,
                    0.45f to Ink.copy(alpha = 0.85f),
                    0.82f to Color.Transparent,
                ),
            ),
    )
    // Leaves the top half clear and darkens toward the bottom, where the poster and buttons sit.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.5f to Color.Transparent,
                    1f to Ink.copy(alpha = 0.97f),
                ),
            ),
    )

    // Anchored bottom-left with 80dp*s padding on each side and 90dp*s from the bottom.
    Row(
        Modifier
            .align(Alignment.BottomStart)
            .padding(start = 80.dp * s, end = 80.dp * s, bottom = 90.dp * s)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // A 300dp*s width at a 2:3 aspect gives a 450dp*s tall poster, clipped to rounded corners.
        Box(
            Modifier
                .width(300.dp * s)
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp * s))
                .background(Fallback),
        ) {
            if (showServerPoster(detail.posterUrl, detail.itemType, detail.primaryAspect)) {
                AsyncImage(
                    model = detail.posterUrl,
                    contentDescription = detail.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                PlaceholderArt(
                    title = detail.title,
                    kind = placeholderKindForItem(detail.itemType),
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Resume progress bar along poster bottom when relevant.
            val frac = if (detail.runtimeMs > 0)
                (detail.resumePositionMs.toFloat() / detail.runtimeMs).coerceIn(0f, 1f)
            else 0f
            // The fraction is position over runtime, e.g. 30 minutes into 120 gives 0.25; a
            // runtime of zero or less yields 0 to avoid dividing by zero, and coerceIn clamps a
            // position past the end to 1. The bar is drawn only when the fraction is positive.
            if (frac > 0f) {
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(6.dp * s)
                        .background(Color(0x66000000)),
                ) {
                    // The crimson fill takes frac of the track's width on top of the translucent
                    // black track.
                    Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(Crimson))
                }
            }
        }
        Spacer(Modifier.width(40.dp * s))
        // weight(1f) gives the text column all the width left after the poster and the 40dp*s
        // spacer.
        Column(
            modifier = Modifier.weight(1f).padding(bottom = 8.dp * s),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title wraps to at most two lines, and a dark shadow keeps it legible over bright
            // backdrops.
            Text(
                text = detail.title,
                color = White,
                fontSize = (60f * s).sp,
                fontFamily = font,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color(0xDD000000),
                        offset = Offset(2f, 2f),
                        blurRadius = 6f,
                    ),
                ),
            )
            Spacer(Modifier.height(14.dp * s))
            MetaRow(detail, font, s)
            if (detail.genres.isNotEmpty()) {
                Spacer(Modifier.height(10.dp * s))
                Text(
                    text = detail.genres.joinToString(" / "),
                    color = Dim2,
                    fontSize = (26f * s).sp,
                    fontFamily = font,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The overview appears only when it is non-null and not blank, capped at 86% of the
            // column width and four lines.
            detail.overview?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(20.dp * s))
                Text(
                    text = it,
                    modifier = Modifier.fillMaxWidth(0.86f),
                    color = Dim,
                    fontSize = (28f * s).sp,
                    fontFamily = font,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                )
            }
            Spacer(Modifier.height(30.dp * s))

            val resumeMs = detail.resumePositionMs
            // Resume counts only past 10 seconds and, when the runtime is known, more than 30
            // seconds before the end. For example, a runtime of 3,600,000 ms with a position of
            // 3,580,000 ms fails, because 3,580,000 is not below 3,570,000. A runtime of 0 or less
            // lets any position over 10 seconds qualify.
            val hasResume = resumeMs > 10_000L &&
                (detail.runtimeMs <= 0L || resumeMs < detail.runtimeMs - 30_000L)
            // Remembered per detail.id, so toggles stay local to this item and reset when another
            // id is shown; a later change to detail.played for the same id does not reset them.
            val playedState = remember(detail.id) { mutableStateOf(detail.played) }
            val resumeVisible = remember(detail.id) { mutableStateOf(true) }
            val showResume = hasResume && resumeVisible.value
            // A counter, not a flag: each increment changes the effect key below and relaunches
            // the focus request.
            val recoverFocus = remember(detail.id) { mutableStateOf(0) }

            // Moves focus back to the primary button after the resume actions are removed.
            LaunchedEffect(recoverFocus.value) {
                // The > 0 guard skips the first launch, so focus is only pulled back after a
                // removal.
                if (recoverFocus.value > 0) runCatching { playFocus.requestFocus() }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp * s),
                verticalAlignment = Alignment.Top,
            ) {
                // Both resume buttons cancel focus moves out of the row's outer edges, left on the
                // first and right on the last, so D-pad presses cannot leave the row sideways.
                if (showResume) {
                    // For example, resumeMs 754,000 produces the label "Resume 12:34"; pressing it
                    // plays from that position.
                    ActionButton(
                        label = "Resume " + formatClock(resumeMs),
                        primary = true,
                        onClick = { onPlay(resumeMs) },
                        font = font,
                        s = s,
                        modifier = Modifier
                            .focusProperties { left = FocusRequester.Cancel }
                            .focusRequester(playFocus),
                    )
                    ActionButton(
                        label = "Play from start",
                        primary = false,
                        onClick = { onPlay(0L) },
                        font = font,
                        s = s,
                        modifier = Modifier.focusProperties { right = FocusRequester.Cancel },
                    )
                } else {
                    // With no resume offered, a single Play button starts from 0 and blocks focus
                    // moves both left and right.
                    ActionButton(
                        label = "Play",
                        primary = true,
                        onClick = { onPlay(0L) },
                        font = font,
                        s = s,
                        modifier = Modifier
                            .focusProperties {
                                left = FocusRequester.Cancel
                                right = FocusRequester.Cancel
                            }
                            .focusRequester(playFocus),
                    )
                }
            }
            Spacer(Modifier.height(14.dp * s))
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp * s),
                verticalAlignment = Alignment.Top,
            ) {
                // The local state flips first so the label changes at once. Marking watched also
                // hides the resume actions, but unmarking does not bring them back. The caller
                // receives the new value.
                ActionButton(
                    label = if (playedState.value) "Mark unwatched" else "Mark watched",
                    primary = false,
                    onClick = {
                        val next = !playedState.value
                        playedState.value = next
                        if (next) resumeVisible.value = false
                        onSetWatched(next)
                    },
                    font = font,
                    s = s,
                    modifier = Modifier.focusProperties {
                        left = FocusRequester.Cancel
                        // Right is cancelled only when no Remove button follows this one.
                        if (!showResume) right = FocusRequester.Cancel
                    },
                    showIcon = false,
                )
                if (showResume) {
                    // Notifies the caller, hides both resume buttons, then bumps the counter so
                    // focus returns to the Play button that now holds playFocus.
                    ActionButton(
                        label = "Remove from Continue Watching",
                        primary = false,
                        onClick = {
                            onRemoveFromResume()
                            resumeVisible.value = false
                            recoverFocus.value += 1
                        },
                        font = font,
                        s = s,
                        modifier = Modifier.focusProperties { right = FocusRequester.Cancel },
                        showIcon = false,
                    )
                }
            }
        }
    }
}

@Composable
private fun MetaRow(detail: MediaDetail, font: FontFamily, s: Float) {
    // Pieces are joined with this separator, which is drawn only before a piece that follows
    // another piece.
    val sep = " / "
    Row(
        Modifier.fillMaxWidth(0.72f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A plain local var, not state; it starts false on each run of this content lambda, so
        // separators never lead the row.
        var emitted = false
        @Composable
        fun piece(text: String, accent: Color? = null) {
            if (emitted) {
                Text(
                    text = sep,
                    color = Dim2,
                    fontSize = (28f * s).sp,
                    fontFamily = font,
                    maxLines = 1,
                )
            }
            Text(
                text = text,
                color = accent ?: Dim,
                fontSize = (28f * s).sp,
                fontFamily = font,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
            emitted = true
        }
        detail.year?.let { piece(it.toString()) }
        detail.officialRating?.let { piece(it) }
        if (detail.runtimeMins > 0)
            // Minutes split into hours and minutes, e.g. 135 becomes "2h 15m" and 45 becomes "0h
            // 45m".
            piece("${detail.runtimeMins / 60}h ${detail.runtimeMins % 60}m")
        if (detail.communityRating > 0.0)
            // String.format uses the default locale, so the decimal separator may vary; 7.26 shows
            // as "* 7.3" in crimson, and a rating of zero or less is omitted.
            piece("* ${String.format("%.1f", detail.communityRating)}", accent = Crimson)
        // Only for "Series" with a non-empty status; seasonCount 1 adds " (1 season)", 3 adds " (3
        // seasons)", and 0 adds nothing.
        if (detail.itemType == "Series" && detail.seriesStatus.isNotEmpty()) {
            val seasons = detail.seasonCount.takeIf { it > 0 }?.let {
                " ($it season${if (it != 1) "s" else ""})"
            } ?: ""
            piece(detail.seriesStatus + seasons)
        }
    }
}

@Composable
private fun ActionButton(
    label: String,
    primary: Boolean,
    onClick: () -> Unit,
    font: FontFamily,
    s: Float,
    modifier: Modifier = Modifier,
    showIcon: Boolean = true,
) {
    // Primary buttons are crimson and others translucent white; both get brighter when focused,
    // which is the only focus cue besides the default button behaviour.
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.colors(
            containerColor = if (primary) Crimson else Color(0x33FFFFFF),
            contentColor = White,
            focusedContainerColor = if (primary) Color(0xFFE8387F) else Color(0x55FFFFFF),
            focusedContentColor = White,
        ),
        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp * s)),
        contentPadding = PaddingValues(horizontal = 36.dp * s, vertical = 14.dp * s),
    ) {
        // The glyph is picked by substring match on the label: labels containing "Resume" get a
        // play mark, "Mark watched" gets a check, and every other label gets "+".
        if (showIcon) {
            Text(
                text = when {
                    "Resume" in label -> "▶  "
                    "Mark watched" in label -> "✓  "
                    else -> "+  "
                },
                color = White,
                fontSize = (30f * s).sp,
            )
        }
        Text(
            text = label,
            fontSize = (30f * s).sp,
            fontFamily = font,
        )
    }
}

/**
 * Truncates to whole seconds. From one hour up it shows only hours and padded minutes, dropping
 * seconds: 3,725,000 ms gives total 3725, h 1 and m 2, so "1:02". Under an hour it shows minutes
 * and padded seconds, e.g. 754,000 ms gives "12:34".
 */
private fun formatClock(ms: Long): String {
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    return if (h > 0) "$h:" + "$m".padStart(2, '0') else "$m:" + "${total % 60}".padStart(2, '0')
}
