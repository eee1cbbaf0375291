package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.source.SkipIntroStatusReader
import com.calrolia.tv.data.ServerVersion
import com.calrolia.tv.data.ioDispatcher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.Response
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.packageApi
import org.jellyfin.sdk.api.client.extensions.pluginsApi
import org.jellyfin.sdk.api.client.extensions.post
import org.jellyfin.sdk.api.client.util.ApiSerializer
import org.jellyfin.sdk.model.api.PluginInfo
import org.jellyfin.sdk.model.api.PluginStatus
import org.jellyfin.sdk.model.api.RepositoryInfo

/**
 * Checks, installs and removes the media segment provider plugin on the Jellyfin server.
 */
class SegmentConcierge(
    private val provider: JellyfinClientProvider,
    private val offered: SegmentProvider = SegmentProvider.INTRO_SKIPPER,
) : SkipIntroStatusReader {
    private val capabilities = ServerCapabilities(provider)
    private val scope = LibraryScopeRepository(provider)

    /**
     * Reports whether the server is new enough for media segments, whether a known provider plugin
     * is already installed, and otherwise whether the offered provider can be installed by this user.
     * The version gate comes before the plugin check, so a detected plugin never reports "ready" on a
     * server below 10.10.
     */
    suspend fun status(): SegmentSetup = withContext(ioDispatcher) {
        val serverVersion = capabilities.version()
        if (!ServerVersion.atLeast(serverVersion, "10.10")) {
            return@withContext SegmentSetup(SegmentSetupState.SERVER_TOO_OLD, serverVersion)
        }
        // A session that cannot be opened reports UNKNOWN instead of throwing.
        val api = runCatching { provider.session().api }.getOrElse {
            return@withContext SegmentSetup(SegmentSetupState.UNKNOWN, serverVersion)
        }
        val installed = try {
            api.pluginsApi.getPlugins().content
        } catch (e: InvalidStatusException) {
            // A 403 means this user may not list plugins, so the state is flagged as unverifiable
            // rather than plainly unknown.
            return@withContext SegmentSetup(SegmentSetupState.UNKNOWN, serverVersion, readRefused = e.status == 403)
        } catch (t: Throwable) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of reporting
            // UNKNOWN.
            if (t is CancellationException) throw t
            return@withContext SegmentSetup(SegmentSetupState.UNKNOWN, serverVersion)
        }
        // Any known provider counts as ready, not just the offered one; the first matching plugin
        // name is reported.
        val marker = installed.mapNotNull { it.name }.firstOrNull { detected ->
            SegmentProvider.KNOWN_PROVIDER_MARKERS.any { marker -> detected.contains(marker, ignoreCase = true) }
        }
        // Only the offered provider's own uninstallable plugin is named as removable, and only to an admin.
        // Null means there is nothing this user can remove.
        if (marker != null) {
            val ours = ourInstalledPlugin(installed)
            val removableName = if (ours != null && isAdmin()) ours.name else null
            return@withContext SegmentSetup(SegmentSetupState.READY, serverVersion, installedProvider = marker, removableProvider = removableName)
        }
        if (!ServerVersion.atLeast(serverVersion, offered.minimumServer)) {
            // The offered provider needs a newer server than this one.
            return@withContext SegmentSetup(SegmentSetupState.PROVIDER_UNSUPPORTED, serverVersion)
        }
        val state = if (isAdmin()) SegmentSetupState.OFFERED else SegmentSetupState.NEEDS_ADMIN
        SegmentSetup(state, serverVersion)
    }

    /** The skip-intro line Settings shows for this server; empty where Settings says nothing. */
    override suspend fun settingsLine(): String = status().settingsLine().orEmpty()

    /** A role that cannot be read counts as not an admin. */
    private suspend fun isAdmin(): Boolean = runCatching { scope.isCurrentUserAdmin() }.getOrDefault(false)

    /** The offered provider's plugin as installed, if it can still be uninstalled. */
    private fun ourInstalledPlugin(installed: List<PluginInfo>): PluginInfo? = installed.firstOrNull {
        // This is a case-insensitive substring match on the plugin name.
        it.name?.contains(offered.pluginName, ignoreCase = true) == true &&
            it.canUninstall &&
            it.status != PluginStatus.DELETED
    }

    /**
     * Adds the provider's repository to the server if it is missing, then installs the plugin found
     * by name in the server's catalogue. Fails with a message naming the catalogue size when the
     * plugin is not there.
     *
     * Returns the server's response to the install request.
     */
    suspend fun install(): Response<Unit> = withContext(ioDispatcher) {
        val api = provider.session().api
        val url = offered.repositoryUrl
        if (url != null) {
            val existing = api.packageApi.getRepositories().content
            // The URL match ignores case, so an entry that differs only in case counts as present
            // and is not added again.
            if (existing.none { it.url.equals(url, ignoreCase = true) }) {
                // The write replaces the server's whole list, so the existing entries must be sent
                // along with the new one or they are lost.
                writeRepositories(api, existing + RepositoryInfo(offered.repositoryName, url, true))
            }
        }
        val catalogue = api.packageApi.getPackages().content
        val available = catalogue.firstOrNull { it.name.equals(offered.pluginName, ignoreCase = true) }
            ?: error(
                "${offered.pluginName} is not in this server's plugin catalogue, so there is nothing to install. " +
                    "The catalogue holds ${catalogue.size} ${if (catalogue.size == 1) "package" else "packages"}" +
                    (url?.let { ", including anything published by $it" } ?: "") + ".",
            )
        // The catalogue entry's own name and guid are used, so the server's exact spelling is
        // sent.
        api.packageApi.installPackage(available.name, available.guid)
    }

    /**
     * Uninstalls every installed copy of the provider's plugin, found by name, then drops the
     * provider's repository from the server's list if it is there.
     */
    suspend fun remove() = withContext(ioDispatcher) {
        val api = provider.session().api
        val installed = api.pluginsApi.getPlugins().content.filter {
            // Unlike ourInstalledPlugin, this does not require canUninstall, so every copy that is
            // not already deleted is attempted.
            it.name?.contains(offered.pluginName, ignoreCase = true) == true && it.status != PluginStatus.DELETED
        }
        check(installed.isNotEmpty()) { "${offered.pluginName} is not installed on this server, so there is nothing to remove." }
        // Copies are uninstalled one at a time; if one call throws, earlier copies stay
        // uninstalled and the repository list is left as it was.
        installed.forEach { api.pluginsApi.uninstallPlugin(it.id) }

        // Without a repository URL there is no entry to drop.
        val url = offered.repositoryUrl ?: return@withContext
        val repositories = api.packageApi.getRepositories().content
        val trimmed = repositories.filterNot { it.url.equals(url, ignoreCase = true) }
        // The list is only rewritten when an entry was actually dropped.
        if (trimmed.size != repositories.size) writeRepositories(api, trimmed)
    }

    /** Posts the full repository list to the server, replacing the one it has. */
    private suspend fun writeRepositories(api: ApiClient, repositories: List<RepositoryInfo>) {
        val body = ApiSerializer.json.encodeToJsonElement(
            ListSerializer(RepositoryInfo.serializer()),
            repositories,
        )
        api.post<Unit>("/Repositories", requestBody = body)
    }
}
