package com.calrolia.tv

import androidx.compose.runtime.Composable
import com.calrolia.tv.home.HomeMenu
import com.calrolia.tv.library.BrowseMusic
import com.calrolia.tv.library.BrowseScreen
import com.calrolia.tv.model.Library
import com.calrolia.tv.source.MediaCatalog

/** The wall to open: the libraries of its sidebar and the one open among them. */
class BrowseAt(val libraries: List<Library>, val index: Int)

/**
 * Where Home's [picked] row opens the wall over [libraries]: Your Library opens the first library, a library
 * opens itself; any other row (Settings, Retry, ...) opens no wall.
 */
fun browseAt(picked: Library, libraries: List<Library>): BrowseAt? = when {
    libraries.isEmpty() -> null
    picked.id == HomeMenu.YOUR_LIBRARY_ID -> BrowseAt(libraries, 0)
    else -> libraries.indexOfFirst { it.id == picked.id }.takeIf { it >= 0 }?.let { BrowseAt(libraries, it) }
}

/** The library wall [at] over [catalog]; Back from the library's top level goes [onBack] (Home). */
@Composable
fun BrowseRoute(catalog: MediaCatalog, at: BrowseAt, onBack: () -> Unit, onOpenItem: (String) -> Unit, music: BrowseMusic? = null) {
    BrowseScreen(catalog, at.libraries, at.index, onBack = onBack, onOpenItem = onOpenItem, music = music)
}
