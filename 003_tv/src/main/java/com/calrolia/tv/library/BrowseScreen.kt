@file:JvmName("BrowseScreenComposables")

package com.calrolia.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.calrolia.tv.home.calroliaFontFamily
import com.calrolia.tv.settings.isBackKey
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseKeyboardState
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaFlags
import com.calrolia.tv.model.MediaPage
import com.calrolia.tv.model.RatingBucket
import com.calrolia.tv.photos.PhotoBlade
import com.calrolia.tv.photos.PhotoPrefs
import com.calrolia.tv.photos.SlideshowOrder
import com.calrolia.tv.source.MediaCatalog
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException
import com.calrolia.tv.player.AudioPlaybackState
import com.calrolia.tv.player.AudioTrack
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.player.NowPlayingChip

/**
 * The now-playing chip block. Shows the observed title / artist / position / play state of
 * [track] and opens the Now Playing screen through [music] when activated. The block itself is
 * a focus target; [requester] lets callers move focus onto it.
 *
 * When nothing is playing a bare 1dp spacer is rendered instead of the chip.
 */
@Composable
internal fun NowPlayingChipHost(
    music: BrowseMusic,
    track: AudioTrack?,
    focused: Boolean,
    requester: FocusRequester,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // These are collected even when the track is null, so the chip picks up the latest position
    // and state as soon as a track appears.
    val positionMs by music.positionMs.collectAsState()
    val playbackState by music.playbackState.collectAsState()

    // The requester sits before focusable() so it attaches to this box's focus target. The box
    // stays focusable even when no track is loaded, so callers can always move focus here.
    Box(
        modifier = modifier
            .focusRequester(requester)
            .focusProperties { canFocus = true }
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no track there's nothing to show, so a spacer takes the chip's place.
        if (track != null) {
            NowPlayingChip(
                title = track.title,
                artist = track.artist,
                positionMs = positionMs,
                durationMs = track.durationMs,
                isPlaying = playbackState == AudioPlaybackState.PLAYING,
                focused = focused,
                scale = scale,
                onOpen = music.onOpenNowPlaying,
            )
        } else {
            // With no content the box would wrap to zero size. The 1dp spacer keeps it from
            // collapsing.
            Spacer(Modifier.size(1.dp))
        }
    }
}

@Composable
internal fun SidebarRow(
    label: String,
    selected: Boolean,
    font: FontFamily?,
    scale: Float,
    collectionType: String,
    onFocused: () -> Unit,
    onActivate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so clickable keeps one interaction source across recompositions. With no
    // indication, the row's only focus visual comes from the focused flag.
    val interaction = remember { MutableInteractionSource() }
    var focused by remember { mutableStateOf(false) }
    SidebarRowContent(
        label,
        focused,
        selected,
        font,
        scale,
        collectionType,
        modifier
            .onFocusChanged {
                // The local flag follows both gain and loss of focus. onFocused fires only on
                // gain.
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = { onActivate() },
            ),
    )
}

// Wall geometry: six posters a row, and a page is fetched once focus comes within two rows of
// the end of what is loaded.
private const val WALL_COLUMNS = 6

private val PLAY_LABELS = mapOf(
    PlayAct.NowPlaying to "Now playing",
    PlayAct.PlayFolder to "Play",
    PlayAct.ShuffleFolder to "Shuffle",
    PlayAct.IncludeSubfolders to "Include subfolders",
    PlayAct.PlayFromHere to "Play from here",
    PlayAct.ShuffleFromHere to "Shuffle from here",
)
private const val WALL_PAGE = 60

/**
 * The library wall: the sidebar of [libraries] (the one at [initialIndex] open), the header with
 * sort and filter, the poster grid of the open library - paged from [catalog] as focus or scrolling
 * nears the end of what is loaded - and the search field. Folders drill in on the wall; Back
 * (Escape) leaves a drilled folder, and from the library's top level goes [onBack] (Home).
 * Opening a title that is not a folder calls [onOpenItem] with its id; [shown] again after it, the wall focuses the
 * poster that opened it. [music], when given, adds
 * the now-playing chip and the music rows. [onScreenKeyboard] puts the search box and its keypad (for a
 * remote) in the text field's place. On the name sorts a tap on the right edge opens the A-Z rail.
 */
@Composable
fun BrowseScreen(
    catalog: MediaCatalog,
    libraries: List<Library>,
    initialIndex: Int,
    onBack: () -> Unit,
    onOpenItem: (String) -> Unit,
    modifier: Modifier = Modifier,
    music: BrowseMusic? = null,
    onOpenPhotos: ((List<MediaCard>, String) -> Unit)? = null,
    onScreenKeyboard: Boolean = false,
    onStartSlideshow: ((List<MediaCard>, String, Boolean, SlideshowOrder) -> Unit)? = null,
    shown: Boolean = true,
) {
    val font = calroliaFontFamily()
    val anchorScope = rememberCoroutineScope()
    var selectedIndex by remember { mutableStateOf(initialIndex.coerceIn(0, (libraries.size - 1).coerceAtLeast(0))) }
    val categoryId = libraries.getOrNull(selectedIndex)?.id ?: ""
    val collectionType = libraries.getOrNull(selectedIndex)?.collectionType
    var sort by remember { mutableStateOf(BrowseSort.NameAsc) }
    var filter by remember { mutableStateOf(BrowseFilter.None) }
    val drill = remember { mutableStateListOf<FolderEntry>() }

    val libraryState = remember { mutableStateOf<LibraryUiState>(LibraryUiState.Loading) }
    val totalState = remember { mutableStateOf(0) }
    val loadingMore = remember { mutableStateOf(false) }
    val zoneState = remember { mutableStateOf(BrowseZone.Wall) }
    val focusedWallIndexState = remember { mutableStateOf(-1) }
    val restoreFocusIdState = remember { mutableStateOf("") }
    val restoreHoldState = remember { mutableStateOf(false) }
    val navTransitionState = remember { mutableStateOf(false) }
    val navTargetState = remember { mutableStateOf<WallStep?>(null) }
    val navGenState = remember { mutableStateOf(0) }
    val railLettersState = remember { mutableStateOf<Map<Char, Int>?>(null) }
    val railFocusLetterState = remember { mutableStateOf<Char?>(null) }
    val railOpenRequestState = remember { mutableStateOf(0) }
    val railJumpState = remember { mutableStateOf<Char?>(null) }
    val railOpenState = remember { mutableStateOf(false) }
    val bladeOpenState = remember { mutableStateOf(false) }
    val bladeOpenRequestState = remember { mutableStateOf(0) }
    val bladeOpenPanelState = remember { mutableStateOf(BladePanel.Sort) }
    val bladePanelState = remember { mutableStateOf(BladePanel.Sort) }
    val bladeFocusRowState = remember { mutableStateOf(0) }
    val genreOptionsState = remember { mutableStateOf<List<String>?>(null) }
    val bladeRaiseState = remember { mutableStateOf<MusicTransport.Raise?>(null) }
    val transportActsState = remember { mutableStateOf<List<MusicTransport.Act>?>(null) }
    val searchSeedState = remember { mutableStateOf<String?>(null) }
    val keyboardOpenState = remember { mutableStateOf(false) }
    val keyboardOpenRequestState = remember { mutableStateOf(0) }
    val keyboardState = remember { mutableStateOf(BrowseKeyboardState.Empty) }
    val playOpenState = remember { mutableStateOf(false) }
    val playFocusRowState = remember { mutableStateOf(0) }
    val playIncludeSubfoldersState = remember { mutableStateOf(false) }
    val flagsCache = remember { mutableStateMapOf<String, MediaFlags>() }
    var backPressed by remember { mutableStateOf(false) }

    val gridState = rememberLazyGridState()
    val firstPosterReq = remember { FocusRequester() }
    val backCardReq = remember { FocusRequester() }
    val navFocusReq = remember { FocusRequester() }
    val restoreAnchorReq = remember { FocusRequester() }
    val searchReq = remember { FocusRequester() }
    val chipReq = remember { FocusRequester() }
    val sidebarReqs = remember(libraries.size) { List(libraries.size) { FocusRequester() } }
    val keyboardReqs = remember { List(BrowseKeyboardState.Keys.size) { FocusRequester() } }
    val railReqs = remember { ('A'..'Z').associateWith { FocusRequester() } + ('#' to FocusRequester()) }

    val uiState by libraryState
    val loadedItems = (uiState as? LibraryUiState.Ready)?.items.orEmpty()
    val sections = (uiState as? LibraryUiState.Ready)?.sections.orEmpty()

    // One fetch for the open view (library, or the drilled folder) at [start].
    // The synthetic views read their feeds: Continue Watching (one list, no paging) and Favorites.
    suspend fun fetch(start: Int): MediaPage {
        val folder = drill.lastOrNull()
        return when {
            folder != null -> catalog.children(folder.id, startIndex = start, limit = WALL_PAGE, parentKind = folder.kind)
            categoryId == ResumeFeed.ID -> catalog.resumeItems().let { MediaPage(if (start == 0) it else emptyList(), it.size) }
            FavoritesFeed.isSyntheticCategory(categoryId) -> catalog.favorites(startIndex = start, limit = WALL_PAGE)
            else -> catalog.items(categoryId, startIndex = start, limit = WALL_PAGE, sort = sort, filter = filter)
        }
    }

    // The first page, again whenever the view, the sort or the filter changes.
    val viewKey = listOf(categoryId, drill.lastOrNull()?.id, sort, filter)
    LaunchedEffect(viewKey) {
        if (categoryId.isEmpty()) return@LaunchedEffect
        libraryState.value = LibraryUiState.Loading
        loadingMore.value = false
        try {
            val page = fetch(0)
            // A folder left (wallBack) is focused again once its parent wall shows, else the first poster.
            val left = restoreFocusIdState.value
            var items = page.items
            var pageSections = page.sections
            while (left.isNotEmpty() && items.none { it.id == left } && items.size < page.totalCount) {
                val more = fetch(items.size)
                if (more.items.isEmpty()) break
                items = items + more.items
                pageSections = pageSections + more.sections
            }
            totalState.value = page.totalCount
            libraryState.value = LibraryUiState.Ready(items, pageSections)
            gridState.scrollToItem(0)
            if (left.isNotEmpty()) {
                restoreFocusIdState.value = ""
                focusedWallIndexState.value = items.indexOfFirst { it.id == left }
                restoreHoldState.value = true
                // A frame first, so the grid holds the loaded items before it scrolls to one past its first screen.
                withFrameNanos { }
                gridState.scrollToItem(focusedWallIndexState.value + 1)
                withFrameNanos { }
                revealRestore(anchorScope, restoreHoldState, firstPosterReq, backCardReq, navTransitionState, gridState)
            } else if (drill.isNotEmpty()) {
                // A folder opened keeps the focus on its Back tile, a track list's on its Back row (another cell).
                withFrameNanos { }
                runCatching { backCardReq.requestFocus() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            libraryState.value = LibraryUiState.Error(e.message ?: "Could not load this library")
        }
    }

    // The next page appended to the wall; false when none came (all loaded, one already on its way, or it failed).
    suspend fun loadNextPage(): Boolean {
        val ready = libraryState.value as? LibraryUiState.Ready ?: return false
        val loaded = ready.items.size
        if (loadingMore.value || loaded >= totalState.value) return false
        loadingMore.value = true
        try {
            val page = fetch(loaded)
            val now = libraryState.value as? LibraryUiState.Ready
            if (now != null && now.items.size == loaded && page.items.isNotEmpty()) {
                libraryState.value = now.copy(items = now.items + page.items, sections = now.sections + page.sections)
                return true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed page leaves the wall as loaded; the next reach tries again.
        } finally {
            loadingMore.value = false
        }
        return false
    }

    // Paging: the next page once focus or the scrolled view comes within two rows of the end.
    LaunchedEffect(viewKey) {
        snapshotFlow {
            val lastVisible = (gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) - 1
            maxOf(lastVisible, focusedWallIndexState.value)
        }.collect { reach ->
            val ready = libraryState.value as? LibraryUiState.Ready ?: return@collect
            if (reach >= ready.items.size - WALL_COLUMNS * 2) loadNextPage()
        }
    }

    // The letter rail: where each letter starts in the open library, offered on the name sorts.
    LaunchedEffect(viewKey) {
        railLettersState.value = null
        railOpenState.value = false
        if (categoryId.isEmpty() || drill.isNotEmpty() || !sort.byName) return@LaunchedEffect
        railLettersState.value = runCatching {
            catalog.libraryLetterIndex(categoryId, descending = sort == BrowseSort.NameDesc, filter = filter)
        }.getOrNull()
    }
    // A tap on the closed rail's strip opens it, focused on the letter of the focused poster.
    LaunchedEffect(railOpenRequestState.value) {
        if (railOpenRequestState.value == 0) return@LaunchedEffect
        railOpenState.value = true
        withFrameNanos { }
        val letter = letterAt(railLettersState, focusedWallIndexState.value) ?: railLettersState.value?.keys?.firstOrNull()
        runCatching { railReqs[letter]?.requestFocus() }
    }
    // A letter picked on the rail: the wall loads up to that letter's first title, then focus steps there.
    LaunchedEffect(railJumpState.value) {
        val letter = railJumpState.value ?: return@LaunchedEffect
        railJumpState.value = null
        val at = railLettersState.value?.get(letter) ?: return@LaunchedEffect
        while (((libraryState.value as? LibraryUiState.Ready)?.items?.size ?: 0) <= at && loadNextPage()) Unit
        railOpenState.value = false
        stepWallFocus(navGenState, navTargetState, at, snap = true)
    }

    // The on-screen keypad opens from the search box on the applied term; what it types searches
    // once typing pauses, and leaving it (Back) keeps the term.
    LaunchedEffect(keyboardOpenRequestState.value) {
        if (keyboardOpenRequestState.value == 0) return@LaunchedEffect
        keyboardState.value = BrowseKeyboardState.of(filter.search)
        keyboardOpenState.value = true
        withFrameNanos { }
        runCatching { keyboardReqs[keyboardState.value.focus].requestFocus() }
    }
    LaunchedEffect(keyboardState.value.term) {
        if (!keyboardOpenState.value) return@LaunchedEffect
        delay(BrowseFilter.SEARCH_DEBOUNCE_MS)
        applySearch(filter, { filter = it }, focusedWallIndexState, keyboardState.value.term)
    }

    // The genres of the open library, for the Genre blade.
    LaunchedEffect(categoryId) {
        genreOptionsState.value = null
        if (categoryId.isNotEmpty()) genreOptionsState.value = runCatching { catalog.libraryGenres(categoryId) }.getOrNull()
    }

    // The focused card's flags (resolution, audio, rating), fetched once per card.
    val focusedCard = loadedItems.getOrNull(focusedWallIndexState.value)
    LaunchedEffect(focusedCard?.id) {
        val id = focusedCard?.id ?: return@LaunchedEffect
        if (id !in flagsCache && !focusedCard.isFolder) {
            runCatching { catalog.mediaFlags(id) }.getOrNull()?.let { flagsCache[id] = it }
        }
    }

    // First focus goes into the wall once it has loaded.
    var focusedOnce by remember { mutableStateOf(false) }
    LaunchedEffect(uiState) {
        if (!focusedOnce && uiState is LibraryUiState.Ready) {
            focusedOnce = true
            focusWall(firstPosterReq, backCardReq)
        }
    }
    // Shown again after a title it opened, focus goes back to the poster that opened it.
    LaunchedEffect(shown) { if (shown && focusedOnce) focusWall(firstPosterReq, backCardReq) }

    // A wall step (from the search box or the transport) scrolls its cell in and focuses it.
    LaunchedEffect(navTargetState.value) {
        val step = navTargetState.value ?: return@LaunchedEffect
        gridState.scrollToItem((step.index + 1).coerceAtLeast(0))
        runCatching { navFocusReq.requestFocus() }
    }

    // The blade opens on the panel the header asked for.
    LaunchedEffect(bladeOpenRequestState.value) {
        if (bladeOpenRequestState.value == 0) return@LaunchedEffect
        bladePanelState.value = bladeOpenPanelState.value
        bladeFocusRowState.value = 0
        bladeOpenState.value = true
    }
    // The blade, the rail and the keypad close once focus is back on the wall or the sidebar.
    LaunchedEffect(zoneState.value) {
        if (zoneState.value == BrowseZone.Wall || zoneState.value == BrowseZone.Sidebar) {
            bladeOpenState.value = false
            railOpenState.value = false
            keyboardOpenState.value = false
            playOpenState.value = false
        }
    }

    val extra = SortLadder.extra(collectionType)
    // The slideshow's entry row, when the wall holds photos and a slideshow can start; it opens the blade in a drilled folder too.
    val photosRow = SortLadder.photosRowIndex(extra, music?.state, onStartSlideshow != null, loadedItems)
    val filterGenreRow = 1
    val filterRatingBase = 2
    val bladeRows = when (bladePanelState.value) {
        BladePanel.Sort -> SortLadder.rows(sort, filter, extra, music?.state, onStartSlideshow != null, loadedItems)
        BladePanel.Filter -> listOf(BladeRow("Clear filters", !filter.isActive), BladeRow("Genre", filter.genre != null)) +
            RatingBucket.entries.map { BladeRow(it.menuLabel, it == filter.rating) }
        BladePanel.Genre -> listOf(BladeRow("All genres", filter.genre == null)) +
            genreOptionsState.value.orEmpty().map { BladeRow(it, it == filter.genre) }
        BladePanel.Transport -> transportActsState.value.orEmpty().map { BladeRow(it.name, false) }
        BladePanel.Photos -> PhotoBlade.rows(PhotoPrefs.includeSubfolders, PhotoPrefs.slideshowOrder, PhotoPrefs.slideshowSeconds)
            .map { BladeRow(it.label, it.active) }
    }
    val bladeReqs = remember(bladeRows.size) { List(bladeRows.size) { FocusRequester() } }
    LaunchedEffect(bladeOpenState.value, bladePanelState.value) {
        if (bladeOpenState.value) runCatching { bladeReqs.firstOrNull()?.requestFocus() }
    }

    val isResume = collectionType == "resume"
    // The feeds (Continue Watching, Favorites) are lists as the server keeps them: no sort, filter or search.
    val isFeed = isResume || FavoritesFeed.isSyntheticCategory(categoryId)
    // A page of tracks (an album, a playlist) is a list, one track a line, and a click plays it.
    val trackList = music != null && MusicList.isTrackList(loadedItems, drill.lastOrNull()?.kind, collectionType, isFeed)
    val columns = if (trackList) 1 else WALL_COLUMNS
    val wallLayout = remember(loadedItems, sections, columns) { WallLayout.of(columns, loadedItems, sections) }
    // The Play blade of a drilled music folder (the header's PLAY): Now Playing while a queue is
    // loaded, the folder in order or shuffled (with its subfolders when toggled), and on a track
    // list from the focused track.
    val playCard = drill.lastOrNull()?.takeIf { music != null && (trackList || collectionType.equals("music", ignoreCase = true)) }
        ?.let { MediaCard(it.id, it.title, null, null, isFolder = true, itemType = it.kind) }
    val playActs = buildList {
        if (playCard == null) return@buildList
        if (music?.state?.isEmpty == false) add(PlayAct.NowPlaying)
        addAll(listOf(PlayAct.PlayFolder, PlayAct.ShuffleFolder, PlayAct.IncludeSubfolders))
        if (trackList && MusicList.queueIndexOf(loadedItems, focusedWallIndexState.value) >= 0) {
            addAll(listOf(PlayAct.PlayFromHere, PlayAct.ShuffleFromHere))
        }
    }
    val playRows = playActs.map { BladeRow(PLAY_LABELS.getValue(it), it == PlayAct.IncludeSubfolders && playIncludeSubfoldersState.value) }
    val playReqs = remember(playActs.size) { List(playActs.size) { FocusRequester() } }
    LaunchedEffect(playOpenState.value) {
        if (!playOpenState.value) return@LaunchedEffect
        withFrameNanos { }
        runCatching { playReqs.firstOrNull()?.requestFocus() }
    }
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(CalroliaColors.Ink)
            // Back acts on its release, once its press reached the wall untaken: not one that the search box took, nor the
            // release of one that closed the photo viewer.
            .onKeyEvent { e -> if (e.type == KeyEventType.KeyDown) backPressed = e.isBackKey(); false }
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyUp && e.isBackKey() && backPressed) {
                    backPressed = false
                    when {
                        bladeOpenState.value -> { bladeOpenState.value = false; enterWall(zoneState, firstPosterReq, backCardReq) }
                        keyboardOpenState.value -> {
                            keyboardOpenState.value = false
                            leaveKeyboard(
                                true, anchorScope, keyboardState, filter, { filter = it }, focusedWallIndexState, searchReq,
                                firstPosterReq, backCardReq, navTransitionState, gridState, zoneState, sidebarReqs, selectedIndex,
                            )
                        }
                        railOpenState.value -> { railOpenState.value = false; enterWall(zoneState, firstPosterReq, backCardReq) }
                        playOpenState.value -> { playOpenState.value = false; enterWall(zoneState, firstPosterReq, backCardReq) }
                        drill.isNotEmpty() -> wallBack(
                            drill, restoreFocusIdState, { drill.removeAt(drill.lastIndex) }, anchorScope, navTransitionState,
                            backCardReq, gridState, zoneState, sidebarReqs, selectedIndex,
                        )
                        else -> onBack()
                    }
                    true
                } else false
            },
    ) {
        BrowseScreenContent(
            drill = drill.toList(),
            isResume = isResume,
            libraries = libraries,
            selectedIndex = selectedIndex,
            filter = filter,
            sort = sort,
            calroliaFont = font,
            searchBoxShell = onScreenKeyboard,
            bladeEligible = drill.isEmpty() && !isFeed || photosRow >= 0,
            bladeOpenPanelState = bladeOpenPanelState,
            bladeOpenRequestState = bladeOpenRequestState,
            filtersOffered = extra != null,
            sidebarReqs = sidebarReqs,
            fieldEligible = drill.isEmpty() && !isFeed && !onScreenKeyboard,
            currentKey = categoryId,
            onFilterChange = { filter = it },
            searchReq = searchReq,
            keyboardEligible = drill.isEmpty() && !isFeed && onScreenKeyboard,
            keyboardOpenRequestState = keyboardOpenRequestState,
            navTargetState = navTargetState,
            columns = columns,
            totalState = totalState,
            transportReachable = music != null,
            railEligible = drill.isEmpty() && sort.byName && !railLettersState.value.isNullOrEmpty(),
            railReqs = railReqs,
            railFocusLetterState = railFocusLetterState,
            railJumpState = railJumpState,
            bladeTitle = bladePanelState.value.name.uppercase(),
            bladeRows = bladeRows,
            bladeReqs = bladeReqs,
            bladeFocusRowState = bladeFocusRowState,
            bladePanelState = bladePanelState,
            onSortChange = { sort = it },
            sortMusicRow = SortLadder.musicRowIndex(extra, music?.state),
            transportActsState = transportActsState,
            music = music,
            sortPhotosRow = photosRow,
            sortExtraRow = SortLadder.extraRowIndex(extra),
            sortExtra = extra,
            bladeRaiseState = bladeRaiseState,
            anchorScope = anchorScope,
            onSetSlideshowOrder = {},
            onSetSlideshowSeconds = {},
            categoryId = categoryId,
            onStartSlideshow = onStartSlideshow ?: { _, _, _, _ -> },
            loadedItems = loadedItems,
            genreOptionsState = genreOptionsState,
            bladeSubtitle = null,
            keyboardReqs = keyboardReqs,
            keyboardState = keyboardState,
            playRows = playRows,
            playReqs = playReqs,
            playFocusRowState = playFocusRowState,
            playActs = playActs,
            playCard = playCard,
            playIncludeSubfoldersState = playIncludeSubfoldersState,
            railOpenRequestState = railOpenRequestState,
            trackList = trackList,
            focusedCard = focusedCard,
            chipReq = chipReq,
            libraryState = libraryState,
            zoneState = zoneState,
            onPreviewCategory = { id ->
                val i = libraries.indexOfFirst { it.id == id }
                if (i >= 0 && i != selectedIndex) {
                    selectedIndex = i
                    drill.clear()
                    filter = BrowseFilter.None
                    focusedWallIndexState.value = -1
                }
            },
            navTransitionState = navTransitionState,
            firstPosterReq = firstPosterReq,
            backCardReq = backCardReq,
            wallLayout = wallLayout,
            gridState = gridState,
            playingId = null,
            onDrillInto = { entry -> drill.add(entry); focusedWallIndexState.value = -1 },
            onOpenLeaf = onOpenItem,
            focusIndex = focusedWallIndexState.value.coerceAtLeast(0),
            onOpenPhotos = onOpenPhotos,
            onDrillPop = { if (drill.isNotEmpty()) drill.removeAt(drill.lastIndex) },
            navFocusReq = navFocusReq,
            restoreAnchorReq = restoreAnchorReq,
            restoreFocusIdState = restoreFocusIdState,
            focusedWallIndexState = focusedWallIndexState,
            restoreHoldState = restoreHoldState,
            searchSeedState = searchSeedState,
            keyboardOpenState = keyboardOpenState,
            navGenState = navGenState,
            railOpenState = railOpenState,
            railLettersState = railLettersState,
            bladeOpenState = bladeOpenState,
            filterGenreRow = filterGenreRow,
            filterRatingBase = filterRatingBase,
            playOpenState = playOpenState,
            flagsCache = flagsCache,
        )
    }
}
