package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.player.SubtitleFetch
import com.calrolia.tv.player.SubtitleFetchOutcome
import com.calrolia.tv.player.SubtitleFinder
import com.calrolia.tv.player.SubtitleOption
import com.calrolia.tv.player.SubtitleSearchOutcome
import com.calrolia.tv.player.SubtitleSearchResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import org.jellyfin.sdk.api.client.Response
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.packageApi
import org.jellyfin.sdk.api.client.extensions.pluginsApi
import org.jellyfin.sdk.api.client.extensions.subtitleApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * The Jellyfin end of the subtitle genie. Everything here talks to the API
 * already on the user's own server (with their own token); nothing is sent to
 * us or to a subtitle site by us.
 */
class SubtitleConcierge(
    private val provider: JellyfinClientProvider,
    /** The provider offered for installation from the server's catalogue. */
    private val offered: SubtitleProvider = SubtitleProvider.OPEN_SUBTITLES,
) : SubtitleFinder {

    /**
     * Whether subtitle search can work for this user, and if not, why.
     */
    suspend fun status(): SubtitleSetup = withContext(ioDispatcher) {
        // If the current user cannot be read, the state is unknown.
        val user = runCatching { provider.session().api.userApi.getCurrentUser().content }.getOrNull()
            ?: return@withContext SubtitleSetup(SubtitleSetupState.UNKNOWN)
        // A missing policy counts as neither admin nor subtitle management, which ends in
        // PERMISSION_OFF.
        val policy = user.policy
        val isAdmin = policy?.isAdministrator == true
        // Without admin rights or subtitle management there is nothing to try.
        if (!isAdmin && policy?.enableSubtitleManagement != true) {
            return@withContext SubtitleSetup(SubtitleSetupState.PERMISSION_OFF)
        }
        // A plain user is not checked against the plugin list; they just try,
        // and any refusal is reported where it happens.
        if (!isAdmin) return@withContext SubtitleSetup(SubtitleSetupState.READY)

        // A failed plugin read gives UNKNOWN, not NO_PROVIDER, so an install is only offered when
        // the list was actually read.
        val plugins = runCatching {
            provider.session().api.pluginsApi.getPlugins().content
        }.getOrNull() ?: return@withContext SubtitleSetup(SubtitleSetupState.UNKNOWN)

        // Any installed plugin whose name carries a known provider marker
        // counts; without one, the admin is offered an installation.
        val installed = plugins.mapNotNull { it.name }
            .firstOrNull { name ->
                SubtitleProvider.KNOWN_PROVIDER_MARKERS.any { marker ->
                    name.contains(marker, ignoreCase = true)
                }
            }
        // The matching plugin's name is carried along with READY.
        return@withContext if (installed != null) SubtitleSetup(SubtitleSetupState.READY, installed)
        else SubtitleSetup(SubtitleSetupState.NO_PROVIDER, canInstall = true)
    }

    override suspend fun search(itemId: String, language: String): SubtitleSearchResult =
        withContext(ioDispatcher) {
            try {
                // Items the server cannot search subtitles for get their own
                // outcome; if the item cannot be read, the search is tried anyway.
                val supported = runCatching {
                    val session = provider.session()
                    val item = session.api.userLibraryApi
                        .getItem(itemId.toUUID(), session.userId).content
                    SubtitleSearchSupport.supports(item.type, item.videoType)
                }.getOrNull()
                // Only a definite false stops here. A null, from an unreadable item, lets the
                // search go on.
                if (supported == false) {
                    return@withContext SubtitleSearchResult(SubtitleSearchOutcome.NOT_SUPPORTED_HERE)
                }
                val found = provider.session().api.subtitleApi
                    .searchRemoteSubtitles(itemId.toUUID(), language).content
                val options = SubtitleOption.oneTapOrder(
                    found.map { it.toOption() }
                )
                // The outcome is judged on the ordered list, so an empty server result gives
                // NONE_FOUND.
                if (options.isEmpty()) {
                    SubtitleSearchResult(SubtitleSearchOutcome.NONE_FOUND)
                } else {
                    SubtitleSearchResult(SubtitleSearchOutcome.FOUND, options)
                }
            } catch (e: InvalidStatusException) {
                // 401 and 403 mean the server refused this user.
                val outcome = when (e.status) {
                    403, 401 -> SubtitleSearchOutcome.NOT_ALLOWED
                    else -> SubtitleSearchOutcome.FAILED
                }
                SubtitleSearchResult(outcome)
            } catch (e: Throwable) {
                // Cancellation is rethrown so that cancelling the coroutine is not reported as a
                // failed search. The catch above takes Throwable and would otherwise swallow it.
                if (e is CancellationException) throw e
                SubtitleSearchResult(SubtitleSearchOutcome.FAILED)
            }
        }

    override suspend fun fetch(itemId: String, subtitleId: String): SubtitleFetch =
        withContext(ioDispatcher) {
            // Remember the subtitle streams already there, so only one this
            // fetch adds counts as arrived.
            val before = runCatching { subtitleStreamIndexes(itemId) }
                .getOrNull()
            // The download's own errors return early, so getting past this block means the server
            // accepted the request.
            try {
                provider.session().api.subtitleApi
                    .downloadRemoteSubtitles(itemId.toUUID(), subtitleId)
            } catch (e: InvalidStatusException) {
                // 401 and 403 mean the server refused this user.
                val outcome = when (e.status) {
                    403, 401 -> SubtitleFetchOutcome.NOT_ALLOWED
                    else -> SubtitleFetchOutcome.FAILED
                }
                return@withContext SubtitleFetch(outcome)
            } catch (e: Throwable) {
                // As in search, cancellation must propagate instead of becoming FAILED.
                if (e is CancellationException) throw e
                return@withContext SubtitleFetch(SubtitleFetchOutcome.FAILED)
            }
            // Without a known baseline no stream can be told apart as new.
            if (before == null) return@withContext SubtitleFetch(SubtitleFetchOutcome.STILL_WORKING)
            // Wait for a subtitle stream that was not there before the download.
            val arrived = awaitNewSubtitleStream(before) {
                // A failed read yields null instead of letting an exception escape the wait.
                runCatching { subtitleStreamIndexes(itemId) }.getOrNull()
            }
            // If the wait finds no new stream, the result is still working, not failed, because
            // the download call itself already succeeded.
            if (arrived != null) SubtitleFetch(SubtitleFetchOutcome.ARRIVED, arrived)
            else SubtitleFetch(SubtitleFetchOutcome.STILL_WORKING)
        }

    /**
     * Install the offered provider from the server's own package catalogue.
     * Throws if the catalogue does not carry it.
     */
    suspend fun install(): Response<Unit> = withContext(ioDispatcher) {
        val api = provider.session().api
        val catalogue = api.packageApi.getPackages().content
        // Matching ignores case, and the first match wins if several share a name.
        val package_ = catalogue.firstOrNull { it.name.equals(offered.pluginName, true) }
            ?: error(
                "${offered.pluginName} is not in this server's plugin catalogue, so there " +
                    "is nothing to install. The catalogue holds ${catalogue.size} " +
                    "${if (catalogue.size == 1) "package." else "packages."}"
            )
        // The catalogue's own name is sent, not offered.pluginName, since the match above ignores
        // case and the two spellings may differ.
        api.packageApi.installPackage(name = package_.name, assemblyGuid = package_.guid)
    }

    /** Indexes of the subtitle streams the playback source currently offers. */
    private suspend fun subtitleStreamIndexes(itemId: String): Set<Int> {
        val session = provider.session()
        val item = session.api.userLibraryApi
            .getItem(itemId.toUUID(), session.userId).content
        // Prefer the first media source's streams; item-level streams are the
        // fallback.
        return (item.mediaSources?.firstOrNull()?.mediaStreams ?: item.mediaStreams)
            .orEmpty()
            .filter { it.type == MediaStreamType.SUBTITLE }
            .map { it.index }
            .toSet()
    }
}
