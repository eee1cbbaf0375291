package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.HubHeartbeat
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.sync.WatchStateSyncEngine
import com.calrolia.tv.sync.WatchStateBaselineStore
import java.io.File

/**
 * Watch from anywhere's background work while the program runs on a Jellyfin connection, stopping
 * with [s]: the owner's and the scoped remote user's watch states kept converged (the sync engine
 * behind [com.calrolia.tv.source.RemoteWatchSync]; it idles until a scoped user and reachable
 * libraries exist), and, with a control plane set, this PC's hub heartbeat.
 */
@Composable
fun RunAnywhere(prefs: AppPrefs, s: MediaSource) {
    LaunchedEffect(s) {
        if ((prefs.connection()?.backendKind ?: BackendKind.JELLYFIN) != BackendKind.JELLYFIN) return@LaunchedEffect
        val baseline = WatchStateBaselineStore(File(configDir(), "watch-sync.json"))
        val scope = LibraryScopeRepository(s.provider)
        WatchStateSyncEngine(calroliaJellyfin(prefs), prefs, scope, baseline, this).start()
        val url = controlPlaneUrl() ?: return@LaunchedEffect
        HubHeartbeat(ControlPlaneClient(url), accountStore, prefs, scope::mintScopedAccessToken).run()
    }
}
