package com.calrolia.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import com.calrolia.tv.migrate.ImportConnector
import com.calrolia.tv.migrate.MigrateFromPlexScreen
import com.calrolia.tv.migrate.MigrationController
import com.calrolia.tv.settings.isBackKey
import com.calrolia.tv.setup.MigrateDetourState
import com.calrolia.tv.source.jellyfin.JellyfinImportTarget

/**
 * Bringing watch history from another server into this Jellyfin server, through [connectors]: from
 * Settings (Library & menu) and from setup's "Coming from Plex?" detour. Back walks the
 * migration's stages, and leaves through [onDone] from the first.
 */
@Composable
fun MigrateRoute(s: MediaSource, connectors: List<ImportConnector>, onDone: () -> Unit, detour: MigrateDetourState? = null) {
    val controller = remember(s, connectors) { MigrationController(connectors, JellyfinImportTarget(s.provider)) }
    detour?.onBack = controller::back
    Box(Modifier.onKeyEvent { e -> (e.type == KeyEventType.KeyDown && e.isBackKey()).also { if (it && !controller.back()) onDone() } }) {
        MigrateFromPlexScreen(controller, onDone)
    }
}
