package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.sync.WatchStateSyncEngine
import com.calrolia.tv.sync.WatchStateBaselineStore
import java.io.File

/**
 * Keeps the owner's and the scoped remote user's watch states converged while the program runs on
 * a Jellyfin connection (the sync engine behind [com.calrolia.tv.source.RemoteWatchSync]). It idles
 * until a scoped user and reachable libraries exist, and stops with [s].
 */
@Composable
fun RunWatchSync(prefs: AppPrefs, s: MediaSource) {
    LaunchedEffect(s) {
        if ((prefs.connection()?.backendKind ?: BackendKind.JELLYFIN) != BackendKind.JELLYFIN) return@LaunchedEffect
        val baseline = WatchStateBaselineStore(File(configDir(), "watch-sync.json"))
        WatchStateSyncEngine(calroliaJellyfin(prefs), prefs, LibraryScopeRepository(s.provider), baseline, this).start()
    }
}
