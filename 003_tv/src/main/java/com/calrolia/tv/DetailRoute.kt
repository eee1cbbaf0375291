package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import com.calrolia.tv.detail.DetailLoadCopy
import com.calrolia.tv.detail.DetailScreen
import com.calrolia.tv.detail.DownloadButtonUi
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.settings.isBackKey
import com.calrolia.tv.source.MediaCatalog
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A title's detail page over [catalog], opened on [itemId]. A child (a season, an episode, a folder's item)
 * opens in place, and back returns to the page it was opened from before leaving through [onBack].
 * [onPlay] gets the title and the start the page chose: -1 for a plain Play, 0 from the start, else the
 * resume point in ms.
 */
@Composable
fun DetailRoute(
    catalog: MediaCatalog,
    itemId: String,
    onBack: () -> Unit,
    onPlay: (item: MediaDetail, resumeMs: Long) -> Unit,
    onRead: ((item: MediaDetail, startPage: Int?) -> Unit)? = null,
    onView: ((item: MediaDetail) -> Unit)? = null,
    onDownload: ((item: MediaDetail) -> Unit)? = null,
    downloadState: DownloadButtonUi? = null,
) {
    val trail = remember(itemId) { mutableStateListOf(itemId) }
    // Writes run in the route's scope, so a mark sent just before going back to the parent page still lands.
    val writes = rememberCoroutineScope()
    // One page per id on the trail, so going back loads the parent again and shows what changed below it.
    key(trail.last()) {
        DetailPage(
            catalog, writes, trail.last(),
            onOpenChild = { trail.add(it.id) },
            onBack = { if (trail.size > 1) trail.removeAt(trail.lastIndex) else onBack() },
            onPlay, onRead, onView, onDownload, downloadState,
        )
    }
}

/** One load of a detail page: the title and, for a folder, its children; else no title and the [error] to show. */
class DetailPageLoad(val detail: MediaDetail?, val children: List<MediaCard>, val error: String?)

/** Loads the title [id] and, when it is a folder, all of its children; any failure gives [DetailLoadCopy.FAILED]. */
suspend fun loadDetailPage(catalog: MediaCatalog, id: String): DetailPageLoad = runCatching {
    val d = checkNotNull(catalog.itemDetail(id)) { "No title $id" }
    DetailPageLoad(d, if (d.isFolder) catalog.allChildren(id, parentKind = d.itemType) else emptyList(), null)
}.getOrElse { if (it is CancellationException) throw it else DetailPageLoad(null, emptyList(), DetailLoadCopy.FAILED) }

private const val WRITE_FAILED = "Your server did not take that change. Try again in a moment."

@Composable
private fun DetailPage(
    catalog: MediaCatalog,
    writes: CoroutineScope,
    id: String,
    onOpenChild: (MediaCard) -> Unit,
    onBack: () -> Unit,
    onPlay: (MediaDetail, Long) -> Unit,
    onRead: ((MediaDetail, Int?) -> Unit)?,
    onView: ((MediaDetail) -> Unit)?,
    onDownload: ((MediaDetail) -> Unit)?,
    downloadState: DownloadButtonUi?,
) {
    var detail by remember { mutableStateOf<MediaDetail?>(null) }
    var children by remember { mutableStateOf(emptyList<MediaCard>()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var actionNote by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableStateOf(0) }
    var backPressed by remember { mutableStateOf(false) }
    LaunchedEffect(attempt) {
        loadError = null
        val page = loadDetailPage(catalog, id)
        page.detail?.let { children = page.children; detail = it }
        loadError = page.error
    }
    // A write the server refused is said under the actions; the page keeps its optimistic state.
    fun send(write: suspend () -> Unit) {
        writes.launch { actionNote = runCatching { write() }.exceptionOrNull()?.let { WRITE_FAILED } }
    }
    val d = detail
    DetailScreen(
        detail = d,
        children = children,
        onPlay = { startMs -> d?.let { onPlay(it, startMs) } },
        onOpenChild = onOpenChild,
        onBack = onBack,
        onSetWatched = { watched -> send { if (watched) catalog.markWatched(id) else catalog.markUnwatched(id) } },
        onRemoveFromResume = { send { catalog.clearResume(id) } },
        onRead = onRead?.let { read -> { page -> d?.let { read(it, page) } } },
        onView = onView?.let { view -> { d?.let(view) } },
        onDownload = onDownload?.let { download -> { d?.let(download) } },
        downloadState = downloadState,
        actionNote = actionNote,
        loadError = loadError,
        onRetry = { attempt++ },
        onWatchPurchased = { title -> title.watchUrl?.let { actionNote = openPage(it) } },
        // Leaves on the release of a back key pressed on this page, as the wall does, so the release reaches neither the
        // wall shown again nor, after the player's Escape, this page.
        modifier = Modifier.onKeyEvent { e ->
            e.isBackKey().also { if (it && e.type == KeyEventType.KeyDown) backPressed = true else if (it && e.type == KeyEventType.KeyUp && backPressed) onBack() }
        },
    )
}
