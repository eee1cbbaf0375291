package com.calrolia.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalFocusManager
import com.calrolia.tv.home.HomeMenu
import com.calrolia.tv.home.fanOutRails
import com.calrolia.tv.library.BrowseMusic
import com.calrolia.tv.library.FavoritesFeed
import com.calrolia.tv.library.ResumeFeed
import com.calrolia.tv.library.BrowseScreen
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.source.MediaCatalog

/**
 * Home's feed rows, in order: Continue Watching while something is left part-way, and Favorites when
 * [favoritesEnabled] and something is starred. Both are probed together; a probe that fails drops its row.
 */
suspend fun homeFeedRows(catalog: MediaCatalog, favoritesEnabled: Boolean): List<Library> =
    fanOutRails(listOf(ResumeFeed.ROW, FavoritesFeed.ROW)) { row ->
        runCatching {
            when (row) {
                ResumeFeed.ROW -> row.takeIf { catalog.resumeItems(limit = 1).isNotEmpty() }
                else -> if (favoritesEnabled) FavoritesFeed.menuRow(true, catalog.favorites(limit = 1).items.isNotEmpty()) else null
            }
        }.getOrNull()
    }

/** The wall to open: the libraries of its sidebar and the one open among them. */
class BrowseAt(val libraries: List<Library>, val index: Int)

/**
 * Where Home's [picked] row opens the wall over [libraries] and the [feeds] rows (pinned at the sidebar's end): Your
 * Library opens the first library, a library or a feed opens itself; any other row (Settings, Retry, ...) opens no wall.
 */
fun browseAt(picked: Library, libraries: List<Library>, feeds: List<Library> = emptyList()): BrowseAt? {
    val sidebar = libraries + feeds
    return when {
        sidebar.isEmpty() -> null
        picked.id == HomeMenu.YOUR_LIBRARY_ID -> BrowseAt(sidebar, 0)
        else -> sidebar.indexOfFirst { it.id == picked.id }.takeIf { it >= 0 }?.let { BrowseAt(sidebar, it) }
    }
}

/**
 * The library wall [at] over [catalog]; Back from the library's top level goes [onBack] (Home). Searching is
 * by the text field, or by the on-screen keypad when the program runs for a remote (`-Dcalrolia.onScreenKeyboard=true`).
 * A photo on the wall opens the viewer, and the blade's slideshow runs over the wall's photos (or its folder's,
 * subfolders included), over the wall: closing it finds the wall, drilled folder and all, as it was, focused. So does a title it
 * opened: while not [shown] the wall stays composed but unplaced (out of sight, of the pointer and of focus moves), and
 * gives up the focus to the title's page.
 */
@Composable
fun BrowseRoute(catalog: MediaCatalog, at: BrowseAt, onBack: () -> Unit, onOpenItem: (String) -> Unit, music: BrowseMusic? = null, shown: Boolean = true) {
    val onScreenKeyboard = remember { System.getProperty("calrolia.onScreenKeyboard").toBoolean() }
    var photos by remember { mutableStateOf<PhotoOpen?>(null) }
    val onOpenPhotos = { open: PhotoOpen -> photos = open }.takeIf { PlayableMedia.photosSupported }
    val focus = LocalFocusManager.current
    Box(if (shown) Modifier else Modifier.layout { _, _ -> layout(0, 0) {} }) {
        BrowseScreen(catalog, at.libraries, at.index, onBack = onBack, onOpenItem = { focus.clearFocus(); onOpenItem(it) }, music = music, onScreenKeyboard = onScreenKeyboard, shown = shown && photos == null,
            onOpenPhotos = onOpenPhotos?.let { open -> { cards, id -> open(photoOpen(cards, id)) } },
            onStartSlideshow = onOpenPhotos?.let { open -> { cards, folderId, subfolders, order -> open(photoOpen(cards, null, order, folderId, subfolders)) } },
        )
        // The viewer takes the pointer too, so no click reaches the wall beneath it.
        photos?.let { Box(Modifier.fillMaxSize().pointerInput(Unit) {}) { PhotoRoute(catalog, it, onBack = { photos = null }) } }
    }
}
