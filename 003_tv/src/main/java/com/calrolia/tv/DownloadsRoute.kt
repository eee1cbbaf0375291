package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.detail.DownloadButtonUi
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.home.HomeScreen
import com.calrolia.tv.model.Library
import com.calrolia.tv.offline.DownloadCoordinator
import com.calrolia.tv.offline.DownloadState
import com.calrolia.tv.offline.OfflinePlaybackRepository
import com.calrolia.tv.offline.seriesLine
import com.calrolia.tv.offline.DownloadManager
import com.calrolia.tv.offline.DownloadQuality
import com.calrolia.tv.offline.DownloadSettings
import com.calrolia.tv.offline.HttpDownloadTransport
import com.calrolia.tv.offline.OfflineIdentity
import com.calrolia.tv.offline.OfflineWatchJournalCatalog
import com.calrolia.tv.offline.OfflineWatchSync
import com.calrolia.tv.offline.RequestOutcome
import com.calrolia.tv.offline.asDownloadRequest
import com.calrolia.tv.offline.qualityLabel
import com.calrolia.tv.source.MediaCatalog
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.JellyfinDownloadSource
import com.calrolia.tv.source.jellyfin.JellyfinOfflineWatchGateway
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The offline machinery the screens take: the [manager] over the `downloads` folder beside the config,
 * for the signed-in server and user, and the [coordinator] that turns its queue and settles the watch log.
 */
class Downloads(
    val manager: DownloadManager,
    val coordinator: DownloadCoordinator,
    val settings: suspend () -> DownloadSettings,
)

/**
 * Builds [Downloads] over [provider]; [isEntitled] is the account's entitlement, which the gate reads.
 * It settles the watch log once as it opens, so what was watched away from the server reaches it.
 */
fun openDownloads(
    prefs: AppPrefs,
    provider: JellyfinClientProvider,
    isEntitled: suspend () -> Boolean,
    scope: CoroutineScope,
    root: File = File(configDir(), "downloads"),
    settings: suspend () -> DownloadSettings = prefs::downloadSettings,
): Downloads {
    val manager = DownloadManager(
        root = root.apply { mkdirs() },
        source = JellyfinDownloadSource(provider),
        transport = HttpDownloadTransport(),
        identity = { prefs.connection().let { OfflineIdentity(it?.serverUrl, it?.userId) } },
        isEntitled = isEntitled,
        settings = settings,
    )
    return Downloads(manager, DownloadCoordinator(manager, OfflineWatchSync(manager, JellyfinOfflineWatchGateway(provider)), scope), settings)
        .also { it.coordinator.settleUp() }
}

/** [catalog] with each watched mark kept in the watch log, owed while the server is away; a mark the server takes settles the log. */
fun journalled(catalog: MediaCatalog, downloads: Downloads): MediaCatalog =
    OfflineWatchJournalCatalog(catalog, downloads.manager, System::currentTimeMillis, onServerReachable = downloads.coordinator::settleUp)

/**
 * The detail page's Download button over [downloads]: pressing it queues the title, or a season's or
 * series' episodes, and the button then says what came of it.
 */
class DetailDownloads(val downloads: Downloads, private val catalog: MediaCatalog, private val scope: CoroutineScope) {
    // The note of the title whose page is open; each title's page starts with none (state).
    private var note = mutableStateOf<String?>(null)

    fun press(item: MediaDetail) {
        val answer = note
        scope.launch {
            answer.value = request(item)
            downloads.coordinator.wake()
        }
    }

    /** Queues [item] (a folder's children when it is one); the refusal when any is refused, else null. */
    suspend fun request(item: MediaDetail): String? {
        val requests = if (item.isFolder) {
            catalog.allChildren(item.id, parentKind = item.itemType).map { it.asDownloadRequest(seriesFallback = item.seriesName ?: item.title) }
        } else {
            listOf(item.asDownloadRequest())
        }
        return requests.map { downloads.manager.request(it) }.filterIsInstance<RequestOutcome.Refused>().firstOrNull()?.message
    }

    @Composable
    fun state(itemId: String): DownloadButtonUi {
        val offline by downloads.manager.state.collectAsState()
        val quality by produceState(DownloadQuality.DEFAULT) { value = downloads.settings().defaultQuality }
        note = remember(itemId) { mutableStateOf(null) }
        return DownloadButtonUi.of(offline.items[itemId], qualityLabel(quality), note.value)
    }
}

/** The program's playback with each finished download played from its copy on this device. */
fun withLocalCopies(bundle: MediaSourceBundle, downloads: Downloads): MediaSourceBundle = MediaSourceBundle(
    bundle.sessionProvider, bundle.catalog,
    OfflinePlaybackRepository(downloads.manager, bundle.playback, nowMs = System::currentTimeMillis),
    bundle.setupFlow, bundle.audio, bundle.comicCovers, bundle.comicReader,
)

/** Whether any download has finished, which is what brings the Downloads row to Home while the server is away. */
@Composable
fun downloadsHeld(downloads: Downloads): Boolean =
    downloads.manager.state.collectAsState().value.items.values.any { it.state == DownloadState.COMPLETE }

/** The Downloads list: every finished download in the Home menu's rows; choosing one plays it, Back leaves through [onBack]. */
@Composable
fun DownloadsListRoute(downloads: Downloads, onBack: () -> Unit, onPlay: (itemId: String) -> Unit) {
    val offline by downloads.manager.state.collectAsState()
    val rows = offline.items.values.filter { it.state == DownloadState.COMPLETE }
        .sortedWith(compareBy({ it.seriesName ?: it.name }, { it.seasonNumber ?: 0 }, { it.episodeNumber ?: 0 }))
        .map { Library(it.itemId, seriesLine(it)?.let { series -> "$series - ${it.name}" } ?: it.name, "download") }
    HomeScreen(
        libraries = rows + Library(BACK_ID, "Back", "back"),
        onSelectLibrary = { if (it.id == BACK_ID) onBack() else onPlay(it.id) },
    )
}

private const val BACK_ID = "__back__"
