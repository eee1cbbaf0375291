@file:JvmName("EmbyWatchStateSyncEngineKt")

package com.calrolia.tv.source.emby

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.source.RemoteIdentityProvisioner
import com.calrolia.tv.sync.WatchStateBaselineStore
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Builds an [EmbyWatchStateSyncEngine] whose baseline is kept in a
 * [WatchStateBaselineStore] backed by [baselineFile].
 */
fun embyWatchStateSyncEngine(
    sessions: EmbyMediaSessionProvider,
    identity: RemoteIdentityProvisioner,
    prefs: AppPrefs,
    baselineFile: File,
    scope: CoroutineScope,
    clock: () -> Long = { System.currentTimeMillis() },
    log: (String) -> Unit = { println("[embywatchsync] $it") },
): EmbyWatchStateSyncEngine = EmbyWatchStateSyncEngine(
    sessions,
    identity,
    prefs,
    WatchStateBaselineStore(baselineFile),
    scope,
    clock,
    log,
)
