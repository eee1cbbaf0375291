/*
 * Draws the lower-left hero block of a detail screen for one item: two gradient scrims, a poster
 * with a resume bar, the title, metadata, genres, overview and cast, then two rows of action
 * buttons. The first row shows one primary action, chosen in a fixed order: an openable purchased
 * title, comic reading, photo viewing, a notice for unplayable items, then resume or play. The
 * second row holds the watched toggle, Continue Watching removal and the download button. One
 * FocusRequester is attached to whichever button leads, and it is requested on entry and again
 * after the remove button disappears. Watched state, the Continue Watching flag and the removal
 * counter are remembered per detail.id, so they reset when a different item is shown.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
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
import coil3.compose.AsyncImage
import com.calrolia.tv.audiobook.AudiobookCopy
import com.calrolia.tv.audiobook.Audiobooks
import com.calrolia.tv.comics.ComicDecodeBudget
import com.calrolia.tv.comics.alignment
import com.calrolia.tv.comics.bounded
import com.calrolia.tv.comics.rememberComicCover
import com.calrolia.tv.comics.reader.ComicProgress
import com.calrolia.tv.comics.reader.ComicReaders
import com.calrolia.tv.designsystem.bodyLineHeightSp
import com.calrolia.tv.designsystem.CalroliaParagraphStyle
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.model.WatchedCopy
import com.calrolia.tv.purchased.PurchasedTitle
import com.calrolia.tv.purchased.PurchasedWalls
import com.calrolia.tv.ui.placeholder.PlaceholderArt
import com.calrolia.tv.ui.placeholder.placeholderKindForItem
import com.calrolia.tv.ui.placeholder.showServerPoster

/**
 * ARGB palette for the hero; Dim and Dim2 are the same grey at two alphas, 0xCC and 0x99.
 */
private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val Ink = Color(0xFF0A0B0D)
private val Dim = Color(0xCCC5C5C5)
private val Dim2 = Color(0x99C5C5C5)
private val Fallback = Color(0xFF181818)

/**
 * An extension on BoxScope so the scrims can fill the parent and the content Row can align to its
 * bottom-start corner; every dp and sp size is multiplied by s.
 */
@Composable
internal fun BoxScope.LeafHero(
    detail: MediaDetail,
    onPlay: (startMs: Long) -> Unit,
    onSetWatched: (watched: Boolean) -> Unit,
    onRemoveFromResume: () -> Unit,
    onRead: (startPage: Int?) -> Unit,
    onView: () -> Unit,
    font: FontFamily,
    s: Float,
    onDownload: (() -> Unit)? = null,
    downloadState: DownloadButtonUi? = null,
    onWatchPurchased: ((PurchasedTitle) -> Unit)? = null,
    actionNote: String? = null,
) {
    // Download controls only make sense for titles that can actually be played.
    val download = downloadState?.takeIf { PlayableMedia.isPlayable(detail) }
    // Shared by both rows; each branch below attaches it to exactly one button, so the request
    // always has a target. When a first-row primary exists it gets the requester; otherwise the
    // watched button takes it.
    val primaryFocus = remember { FocusRequester() }
    // Keyed on Unit, so it runs once when the hero enters composition, not on every recomposition
    // or item change.
    LaunchedEffect(Unit) {
        primaryFocus.requestFocus()
    }
    // Used both as the visible title and as the poster's content description.
    val label = detail.displayLabel
    // Scrims so the title, metadata and focus ring sit on dark, legible chrome.
    Box(
        Modifier.fillMaxSize().background(
            Brush.horizontalGradient(
                0f to Ink,
                0.45f to Ink.copy(alpha = 0.85f),
                0.82f to Color.Transparent,
            ),
        ),
    )
    // Second scrim: the top half stays clear, fading to nearly opaque Ink at the bottom edge
    // behind the buttons.
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                0f to Color.Transparent,
                0.5f to Color.Transparent,
                1f to Ink.copy(alpha = 0.97f),
            ),
        ),
    )
    // With s = 1.5 the side padding is 120 dp and the bottom padding 135 dp.
    Row(
        Modifier.align(Alignment.BottomStart)
            .padding(start = (80 * s).dp, end = (80 * s).dp, bottom = (90 * s).dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Poster, with a resume progress bar across its base when the
        // title is part-watched.
        Box(
            Modifier.width((300 * s).dp).aspectRatio(2f / 3f).clip(RoundedCornerShape((8 * s).dp))
                .background(Fallback),
        ) {
            // When the server poster is used, rememberComicCover receives null instead of the
            // comic, so only one image source is used.
            val serverPoster = showServerPoster(detail)
            val comicCover = rememberComicCover(if (serverPoster) null else detail.comic)
            if (serverPoster) {
                AsyncImage(
                    model = detail.posterUrl, contentDescription = label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (comicCover != null) {
                // The cover is bounded to the poster decode budget, and its own alignment chooses
                // which part survives the Crop.
                AsyncImage(
                    model = comicCover.bounded(ComicDecodeBudget.POSTER_WIDTH_PX, ComicDecodeBudget.POSTER_HEIGHT_PX),
                    contentDescription = label,
                    modifier = Modifier.fillMaxSize(),
                    alignment = comicCover.alignment(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Last fallback when there is neither a server poster nor a comic cover.
                PlaceholderArt(label, placeholderKindForItem(detail.itemType), Modifier.fillMaxSize())
            }
            // Example: a resume position of 1,800,000 ms in a 5,400,000 ms runtime gives 0.333. A
            // runtime of 0 skips the division, and coerceIn clamps positions past the end to 1.
            val frac = if (detail.runtimeMs > 0L) {
                (detail.resumePositionMs.toFloat() / detail.runtimeMs).coerceIn(0f, 1f)
            } else 0f
            // The bar is drawn only for a positive fraction: a translucent black track with a
            // crimson fill whose width is frac of the poster.
            if (frac > 0f) {
                Box(
                    Modifier.align(Alignment.BottomStart)
                        .fillMaxWidth().height((6 * s).dp)
                        .background(Color(0x66000000)),
                ) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(Crimson))
                }
            }
        }
        // Gap between the poster and the text column.
        Spacer(Modifier.width((40 * s).dp))
        Column(Modifier.weight(1f).padding(bottom = (8 * s).dp)) {
            // Capped at two lines with an ellipsis; the shadow keeps the title readable where the
            // scrim is thin.
            Text(
                text = label,
                color = White,
                fontSize = (60 * s).sp,
                lineHeight = bodyLineHeightSp(60 * s).sp,
                fontFamily = font,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = TextStyle(
                    shadow = Shadow(Color(0xDD000000), offset = Offset(2f, 2f), blurRadius = 6f),
                ),
            )
            Spacer(Modifier.height((14 * s).dp))
            MetaRow(detail, font, s)
            // Example: genres ["Drama", "Crime"] show as "Drama / Crime" on a single line.
            if (detail.genres.isNotEmpty()) {
                Spacer(Modifier.height((10 * s).dp))
                Text(detail.genres.joinToString(" / "), color = Dim2,
                    fontSize = (26 * s).sp, lineHeight = bodyLineHeightSp(26 * s).sp, fontFamily = font,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Skipped when the overview is null or blank; otherwise it is capped at four lines
            // within 86% of the column width.
            detail.overview?.takeIf { it.isNotBlank() }?.let { body ->
                Spacer(Modifier.height((20 * s).dp))
                Text(
                    text = body,
                    color = Dim,
                    fontSize = (28 * s).sp,
                    lineHeight = bodyLineHeightSp(28 * s).sp,
                    fontFamily = font,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    modifier = Modifier.fillMaxWidth(0.86f),
                    style = CalroliaParagraphStyle,
                )
            }
            // Actor headshots + names, between overview and actions.
            if (detail.people.isNotEmpty()) {
                Spacer(Modifier.height((26 * s).dp))
                // Every CastRowMetrics size is scaled by s, like the rest of the hero.
                CastRow(
                    detail.people, font, (CastRowMetrics.TvPortrait.value * s).dp,
                    (CastRowMetrics.TV_NAME_SP * s).sp, (CastRowMetrics.TV_LINE_SP * s).sp, (CastRowMetrics.TvGap.value * s).dp,
                    nameColor = White, lineColor = Dim2, portraitBackground = Fallback,
                )
            }
            Spacer(Modifier.height((30 * s).dp))
            // The flags below decide which first-row branch renders and whether the watched button
            // must take focus.
            val isPlayable = PlayableMedia.isPlayable(detail)
            // A purchased title only gets its own action when it can be opened.
            val purchasedTitle = detail.purchased?.takeIf { onWatchPurchased != null && it.watchUrl != null }
            val comic = detail.comic
            // Reading needs both comic data and an installed reader; the comic data alone does not
            // enable it.
            val canRead = comic != null && ComicReaders.isInstalled
            // This may be null, in which case the resume label has no page total.
            val totalPages = ComicReaders.knownPageCount(comic)
            val canView = PlayableMedia.isViewablePhoto(detail.itemType)
            // Example for the resume check below, with a 60,000 ms runtime. A position of 12,000
            // passes, since 12,000 > 10,000 and 12,000 < 30,000. A position of 45,000 fails the
            // end check. With runtime 0 or less, only the 10 s floor applies.
            val resumeMs = detail.resumePositionMs
            // Resume only for a real mid-point: past the first 10 s and not in the last 30 s.
            val hasResume = isPlayable && !PlayableMedia.isAudioTrack(detail.itemType) &&
                resumeMs > 10_000L &&
                (detail.runtimeMs <= 0L || resumeMs < detail.runtimeMs - 30_000L)
            // Optimistic local watched state, reset per item.
            var isWatched by remember(detail.id) { mutableStateOf(detail.played) }
            // Local flag for the Continue Watching entry; cleared once it is removed.
            var inResume by remember(detail.id) { mutableStateOf(true) }
            // Resume buttons show only while the position qualifies and the entry has not been
            // removed or marked watched in this session.
            val showResume = hasResume && inResume
            // Incremented to pull focus back to the primary action once the
            // Remove-from-Continue-Watching button disappears.
            var removeResumeRecover by remember(detail.id) { mutableStateOf(0) }
            // The counter is keyed so each removal relaunches the effect. The 0 check stops a
            // second request on first composition, since the effect above already made one.
            LaunchedEffect(removeResumeRecover) {
                if (removeResumeRecover > 0) primaryFocus.requestFocus()
            }
            // A resume page is offered only for unread comics; it is derived from the stored
            // resume position.
            val resumePage = if (canRead && !detail.played) {
                ComicProgress.resumePageNumber(resumeMs)
            } else null
            // False only for the unsupported-notice case, which hands initial focus to the watched
            // button.
            val hasPrimaryAction = isPlayable || canRead || canView || purchasedTitle != null
            // The if/else chain picks the first match, so a purchased title outranks a comic, and
            // a comic outranks a photo or playback.
            Row(horizontalArrangement = Arrangement.spacedBy((16 * s).dp)) {
                if (purchasedTitle != null) {
                    ActionButton(
                        label = PurchasedWalls.watchActionLabel(purchasedTitle.source),
                        primary = true,
                        onClick = { onWatchPurchased?.invoke(purchasedTitle) },
                        font = font, scale = s,
                        modifier = Modifier.focusProperties {
                            // A lone button cancels both horizontal moves, so D-pad left or right
                            // cannot leave the row.
                            left = FocusRequester.Cancel
                            right = FocusRequester.Cancel
                        }.focusRequester(primaryFocus),
                        false,
                    )
                } else if (canRead) {
                    // The label is one-based and the callback gets one less, so page 5 calls
                    // onRead(4). "Read from start" passes 0 and plain "Read" passes null.
                    if (resumePage != null) {
                        // Example: page 5 of a known 120-page comic reads "Resume - page 5 of
                        // 120".
                        val pageSuffix = totalPages?.let { " of $it" } ?: ""
                        ActionButton(
                            label = "Resume - page $resumePage$pageSuffix",
                            primary = true,
                            onClick = { onRead(resumePage - 1) },
                            font = font, scale = s,
                            modifier = Modifier.focusProperties { left = FocusRequester.Cancel }
                                .focusRequester(primaryFocus),
                            false,
                        )
                        // The last button in the row blocks moving further right; the first one
                        // blocks left.
                        ActionButton(
                            label = "Read from start", primary = false,
                            onClick = { onRead(0) }, font = font, scale = s,
                            modifier = Modifier.focusProperties { right = FocusRequester.Cancel },
                            false,
                        )
                    } else {
                        // null leaves the start page to the reader, unlike the explicit 0 of "Read
                        // from start".
                        ActionButton(
                            label = "Read",
                            primary = true,
                            onClick = { onRead(null) },
                            font = font, scale = s,
                            modifier = Modifier.focusProperties { left = FocusRequester.Cancel }
                                .focusRequester(primaryFocus),
                            false,
                        )
                        ActionButton(
                            label = "Read from start", primary = false,
                            onClick = { onRead(0) }, font = font, scale = s,
                            modifier = Modifier.focusProperties { right = FocusRequester.Cancel },
                            false,
                        )
                    }
                } else if (canView) {
                    // A viewable photo gets a single View button that calls onView directly.
                    ActionButton(
                        label = "View", primary = true, onClick = onView,
                        font = font, scale = s,
                        modifier = Modifier.focusProperties {
                            left = FocusRequester.Cancel
                            right = FocusRequester.Cancel
                        }.focusRequester(primaryFocus),
                        false,
                    )
                } else if (!isPlayable) {
                    // The notice is not focusable through primaryFocus; hasPrimaryAction is false
                    // here, so the watched button below takes focus.
                    UnsupportedNotice(detail.itemType, font, s)
                } else if (showResume) {
                    // Audiobooks get their own resume wording; everything else
                    // shows the saved position.
                    val book = Audiobooks.resumeOf(detail)
                    // When Audiobooks.resumeOf returns a book, the label comes from AudiobookCopy;
                    // otherwise it shows the clock time of resumeMs.
                    val primaryLabel = book?.let { AudiobookCopy.resumeLabel(it) }
                        ?: "Resume ${formatClock(resumeMs)}"
                    // Resumes from the exact stored position.
                    ActionButton(
                        label = primaryLabel, primary = true,
                        onClick = { onPlay(resumeMs) }, font = font, scale = s,
                        modifier = Modifier.focusProperties { left = FocusRequester.Cancel }
                            .focusRequester(primaryFocus),
                    )
                    // Both wordings restart at 0 ms; only the label depends on whether this is an
                    // audiobook.
                    ActionButton(
                        label = if (book != null) "Start over" else "Play from start",
                        primary = false,
                        onClick = { onPlay(0L) }, font = font, scale = s,
                        modifier = Modifier.focusProperties { right = FocusRequester.Cancel },
                    )
                } else {
                    // Plain Play passes -1L, which differs from the 0L used for starting over.
                    ActionButton(label = "Play", primary = true, onClick = { onPlay(-1L) }, font = font, scale = s,
                        modifier = Modifier.focusProperties {
                            left = FocusRequester.Cancel
                            right = FocusRequester.Cancel
                        }.focusRequester(primaryFocus))
                }
            }
            Spacer(Modifier.height((14 * s).dp))
            // Second row; its buttons are always present except the removal and download buttons.
            Row(horizontalArrangement = Arrangement.spacedBy((16 * s).dp)) {
                // Takes the initial focus when the row above has no primary action.
                ActionButton(
                    label = WatchedCopy.markAction(isWatched, WatchedCopy.isBook(detail.itemType)),
                    primary = false,
                    onClick = {
                        val next = !isWatched
                        isWatched = next
                        if (next) inResume = false
                        onSetWatched(next)
                    },
                    font = font, scale = s,
                    modifier = Modifier.then(
                        if (!hasPrimaryAction) Modifier.focusRequester(primaryFocus) else Modifier,
                    ).focusProperties {
                        // Left is always blocked. Up is blocked when the row above has nothing
                        // focusable. Right is blocked when this is the last button in the row.
                        left = FocusRequester.Cancel
                        if (!hasPrimaryAction) up = FocusRequester.Cancel
                        if (!showResume && download == null) right = FocusRequester.Cancel
                    },
                    false,
                )
                if (showResume) {
                    // The button removes itself. Bumping the counter moves focus to the first row,
                    // which now shows Play holding primaryFocus.
                    ActionButton(
                        label = "Remove from Continue Watching", primary = false,
                        onClick = {
                            inResume = false
                            removeResumeRecover++
                            onRemoveFromResume()
                        },
                        font = font, scale = s,
                        modifier = Modifier.focusProperties {
                            // This button is last only when there is no download button after it.
                            if (download == null) right = FocusRequester.Cancel
                        },
                        false,
                    )
                }
                // Shown only when both a download state (playable titles only) and its callback
                // are given.
                if (download != null && onDownload != null) {
                    // Removing a download asks for a second press when required.
                    var confirmingRemove by remember(download.label) { mutableStateOf(false) }
                    ActionButton(
                        label = if (confirmingRemove) "Remove this download?" else download.label,
                        primary = false,
                        onClick = {
                            if (!download.confirmBeforeAct) {
                                onDownload()
                            } else if (confirmingRemove) {
                                confirmingRemove = false
                                onDownload()
                            } else {
                                confirmingRemove = true
                            }
                        },
                        font = font, scale = s,
                        modifier = Modifier.focusProperties { right = FocusRequester.Cancel },
                        false,
                    )
                }
            }
            (download?.note ?: actionNote)?.let { note ->
                Spacer(Modifier.height((10 * s).dp))
                // A download note takes precedence over actionNote; nothing is shown when both are
                // null.
                Text(note, color = White.copy(alpha = 0.85f), fontSize = (22 * s).sp,
                    lineHeight = bodyLineHeightSp(22 * s).sp,
                    fontFamily = font, style = CalroliaParagraphStyle)
            }
        }
    }
}
