package com.calrolia.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.migrate.ImportConnector
import com.calrolia.tv.migrate.MigrateFromPlex
import com.calrolia.tv.migrate.MigrateFromPlexScreen
import com.calrolia.tv.migrate.MigrationController
import com.calrolia.tv.settings.isBackKey
import com.calrolia.tv.setup.MigrateDetourState
import com.calrolia.tv.setup.StepColumn
import com.calrolia.tv.source.emby.EmbyImport
import com.calrolia.tv.source.jellyfin.JellyfinImportTarget
import com.calrolia.tv.source.plex.PlexClientProfile
import com.calrolia.tv.source.plex.PlexImportConnector
import com.calrolia.tv.source.plex.PlexTvClient

/**
 * Bringing watch history from a Plex or Emby server into this Jellyfin server: from Settings
 * (Library & menu) and from setup's "Coming from Plex?" [detour]. Back walks the migration's
 * stages, and leaves through [onDone] from the first.
 */
@Composable
fun MigrateRoute(prefs: AppPrefs, s: MediaSource, onDone: () -> Unit, detour: MigrateDetourState? = null) {
    val connectors by produceState<List<ImportConnector>?>(null, prefs) { value = importConnectors(prefs.deviceId()) }
    val sources = connectors ?: return
    val controller = remember(s, sources) { MigrationController(sources, JellyfinImportTarget(s.provider)) }
    detour?.onBack = controller::back
    Box(Modifier.onKeyEvent { e -> (e.type == KeyEventType.KeyDown && e.isBackKey()).also { if (it && !controller.back()) onDone() } }) {
        // In setup the wizard draws the heading and the column; the detour is the flow alone.
        if (detour != null) StepColumn { MigrateFromPlex(controller, onDone) } else MigrateFromPlexScreen(controller, onDone)
    }
}

/**
 * The servers a migration reads from, as this install ([deviceId]) names itself to them: Plex (a
 * typed address, or a plex.tv PIN and the account's servers, plex.tv from [plexTvUrl]) and Emby.
 */
fun importConnectors(deviceId: String): List<ImportConnector> = listOf(
    PlexImportConnector(deviceId, PlexClientProfile.desktop().plexPlatform, appVersion(), PlexTvClient(plexTvUrl(), appVersion())),
    EmbyImport.connector(deviceId, appVersion()),
)
