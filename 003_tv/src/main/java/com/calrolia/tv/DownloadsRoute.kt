package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.detail.DownloadButtonUi
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.offline.DownloadCoordinator
import com.calrolia.tv.offline.DownloadManager
import com.calrolia.tv.offline.DownloadSettings
import com.calrolia.tv.offline.HttpDownloadTransport
import com.calrolia.tv.offline.OfflineIdentity
import com.calrolia.tv.offline.OfflineWatchSync
import com.calrolia.tv.offline.RequestOutcome
import com.calrolia.tv.offline.asDownloadRequest
import com.calrolia.tv.offline.qualityLabel
import com.calrolia.tv.source.MediaCatalog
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
)

/** Builds [Downloads] over [provider]; [isEntitled] is the account's entitlement, which the gate reads. */
fun openDownloads(
    prefs: AppPrefs,
    provider: JellyfinClientProvider,
    isEntitled: suspend () -> Boolean,
    scope: CoroutineScope,
    root: File = File(configDir(), "downloads"),
    settings: suspend () -> DownloadSettings = { DownloadSettings() },
): Downloads {
    val manager = DownloadManager(
        root = root.apply { mkdirs() },
        source = JellyfinDownloadSource(provider),
        transport = HttpDownloadTransport(),
        identity = { prefs.connection().let { OfflineIdentity(it?.serverUrl, it?.userId) } },
        isEntitled = isEntitled,
        settings = settings,
    )
    return Downloads(manager, DownloadCoordinator(manager, OfflineWatchSync(manager, JellyfinOfflineWatchGateway(provider)), scope))
}

/**
 * The detail page's Download button over [downloads]: pressing it queues the title, or a season's or
 * series' episodes, and the button then says what came of it.
 */
class DetailDownloads(private val downloads: Downloads, private val catalog: MediaCatalog, private val scope: CoroutineScope) {
    private var note by mutableStateOf<String?>(null)

    fun press(item: MediaDetail) {
        scope.launch {
            note = request(item)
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
        return DownloadButtonUi.of(offline.items[itemId], qualityLabel(DownloadSettings().defaultQuality), note)
    }
}
