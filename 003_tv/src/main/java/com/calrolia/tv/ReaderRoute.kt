package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import com.calrolia.tv.comics.ComicCoverCache
import com.calrolia.tv.comics.ComicCovers
import com.calrolia.tv.comics.ComicPageCache
import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.comics.JellyfinComicCoverSource
import com.calrolia.tv.comics.JellyfinComicReaderSource
import com.calrolia.tv.comics.reader.ComicReaderScreen
import com.calrolia.tv.comics.reader.ComicReaders
import com.calrolia.tv.comics.reader.ReaderKeys
import com.calrolia.tv.comics.reader.ReaderMode
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.source.MediaCatalog
import com.calrolia.tv.source.jellyfin.JellyfinMediaSessionProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Installs the comic reader and cover sources of [source]: the bundle's own, else, on a Jellyfin
 * server, ones over its client provider with their caches under [dir].
 */
fun installComics(source: MediaSource, dir: File = File(configDir(), "comics")) {
    val jellyfin = source.bundle.sessionProvider is JellyfinMediaSessionProvider // the catalog comes wrapped (purchased walls)
    ComicReaders.install(
        source.bundle.comicReader
            ?: if (jellyfin) JellyfinComicReaderSource(source.provider, ComicPageCache(File(dir, "pages"))) else null,
    )
    ComicCovers.install(
        source.bundle.comicCovers
            ?: if (jellyfin) JellyfinComicCoverSource(source.provider, ComicCoverCache(File(dir, "covers"))) else null,
    )
}

/**
 * The comic reader over [item]: at page [startPage] (0-based), or on the page grid when null.
 * The place reached is saved as the item's resume position; Back waits for that save, so the
 * detail page shows it. Finishing it marks it watched through [catalog].
 */
@Composable
fun ReaderRoute(source: MediaSource, item: MediaDetail, startPage: Int?, onBack: () -> Unit, catalog: MediaCatalog = source.bundle.catalog) {
    // Outlives the reader on purpose: the last save is made as the reader leaves.
    val saves = remember { CoroutineScope(SupervisorJob() + ioDispatcher) }
    var lastSave by remember { mutableStateOf<Job?>(null) }
    var leaving by remember { mutableStateOf(false) }
    if (leaving) {
        LaunchedEffect(Unit) {
            withFrameNanos { }
            lastSave?.join()
            onBack()
        }
        return
    }
    ComicReaderScreen(
        ref = item.comic ?: ComicRef(item.id, item.path.orEmpty()),
        label = item.title,
        startMode = if (startPage == null) ReaderMode.GRID else ReaderMode.PAGE,
        startPageIndex = startPage ?: 0,
        onExit = { leaving = true },
        onProgress = { positionMs ->
            val before = lastSave
            lastSave = saves.launch {
                before?.join()
                runCatching { catalog.setResumePosition(item.id, positionMs) }
            }
        },
        onFinished = {
            val before = lastSave
            lastSave = saves.launch {
                before?.join()
                runCatching { catalog.markWatched(item.id) }
            }
        },
        // Back on a page is left to the host by the reader: it leaves, as Back on the grid does.
        modifier = Modifier.onKeyEvent {
            val back = it.type == KeyEventType.KeyDown && ReaderKeys.pageCommand(it.key) == ReaderKeys.PageCommand.BACK
            if (back) leaving = true
            back
        },
    )
}
