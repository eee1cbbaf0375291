package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.setup.AutoDetectDoors
import com.calrolia.tv.setup.TypedAddress
import com.calrolia.tv.setup.backendChoiceSlotOrNull
import com.calrolia.tv.setup.registeredBackendKinds
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.plex.PlexClientProfile
import com.calrolia.tv.source.plex.PlexMediaSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** The plex.tv address (PIN links, the account's servers): the `calrolia.plex_tv_url` setting, else plex.tv itself. */
fun plexTvUrl(): String =
    (System.getProperty("calrolia.plex_tv_url") ?: System.getenv("CALROLIA_PLEX_TV_URL"))?.trim()?.ifEmpty { null }
        ?: "https://plex.tv"

/** The Plex backend over [prefs], as this desktop build reports itself to the server. */
fun plexMediaSource(prefs: AppPrefs): MediaSourceBundle =
    PlexMediaSource.bundle(prefs, PlexClientProfile.desktop(appVersion()), plexTvUrl())

/** The backend that setup's chooser picked, and the bundle setup runs on: the picked one, else the open source's. */
class SetupBackend(private val prefs: AppPrefs, private val s: MediaSource) {
    private var picked by mutableStateOf<BackendKind?>(null)

    val bundle: MediaSourceBundle
        get() = picked?.takeIf { it != s.bundle.setupFlow.backendKind }?.let { s.registry?.create(it) } ?: s.bundle

    /** Setup ran on another backend than the open source's, so the program must open the stored one when it ends. */
    val switched: Boolean get() = bundle !== s.bundle

    /** The chooser step, when the build registers more than one backend. */
    @Composable
    fun chooser() = s.registry?.let { backendChoiceSlotOrNull(it, ::choose) }

    /** The registered backend kinds, else the open source's alone. */
    private val kinds: List<BackendKind> get() = s.registry?.let(::registeredBackendKinds) ?: listOf(s.bundle.setupFlow.backendKind)

    /** What the first look found, by address, with the backend that found it; the wizard lists [found] on the picked backend's steps. */
    private val foundBy = LinkedHashMap<String, Pair<DiscoveredServer, BackendKind>>()
    private val found = mutableStateListOf<DiscoveredServer>()

    /** The chooser's pick: setup runs on [kind], and the servers found list only those [kind] found. */
    fun choose(kind: BackendKind) {
        picked = kind
        found.clear()
        found += foundBy.values.filter { it.second == kind }.map { it.first }
    }

    /**
     * Looks for servers as each registered backend does (Jellyfin's and Emby's question, Plex's GDM), side by side;
     * once a backend is picked, as that one does.
     */
    suspend fun discover(): List<DiscoveredServer> {
        if (picked != null) return runCatching { bundle.setupFlow.discoverServers() }.getOrElse { if (it is CancellationException) throw it else emptyList() }
        val byKind = coroutineScope {
            kinds.map { k -> async { k to runCatching { (s.registry?.create(k) ?: s.bundle).setupFlow.discoverServers() }.getOrDefault(emptyList()) } }.awaitAll()
        }
        foundBy.clear()
        byKind.forEach { (k, servers) -> servers.forEach { foundBy.putIfAbsent(it.address, it to k) } }
        found.clear()
        found += foundBy.values.map { it.first }
        return found
    }

    /** [doors] knowing every registered kind; a typed address they tell the kind of picks that backend, as the chooser does. */
    fun autoDetect(doors: AutoDetectDoors): AutoDetectDoors {
        val probe = doors.probeAddress ?: return AutoDetectDoors(doors.discover, doors.identify, null, kinds)
        return AutoDetectDoors(doors.discover, doors.identify, { base ->
            probe(base).also { (TypedAddress.verdict(it, kinds) as? TypedAddress.Verdict.Answered)?.let { v -> picked = v.kind } }
        }, kinds)
    }

    /** Jellyfin also scopes its remote user to the chosen libraries; another backend only stores them. */
    suspend fun saveReachableLibraries(ids: Set<String>) =
        if (switched) prefs.saveReachableLibraries(ids) else s.setup.saveReachableLibraries(ids)
}
