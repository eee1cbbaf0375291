package com.calrolia.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.HubHeartbeat
import com.calrolia.tv.settings.isBackKey
import com.calrolia.tv.setup.AnywhereSetupScreen
import com.calrolia.tv.setup.OkHttpCompanionLan
import com.calrolia.tv.setup.ServerAdminCredential
import com.calrolia.tv.setup.rememberAnywhereState
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.sync.WatchStateSyncEngine
import com.calrolia.tv.sync.WatchStateBaselineStore
import java.io.File

/** The watch-sync log beside the settings file: the last converged watch states. */
fun watchSyncLog() = WatchStateBaselineStore(File(configDir(), "watch-sync.json"))

/**
 * Watch from anywhere's background work while the program runs on a Jellyfin connection, stopping
 * with [s]: the owner's and the scoped remote user's watch states kept converged (the sync engine
 * behind [com.calrolia.tv.source.RemoteWatchSync]; it idles until a scoped user and reachable
 * libraries exist), and, with a control plane set, this PC's hub heartbeat.
 */
@Composable
fun RunAnywhere(prefs: AppPrefs, s: MediaSource) {
    LaunchedEffect(s) {
        if (prefs.connection()?.backendKind != BackendKind.JELLYFIN) return@LaunchedEffect
        val baseline = watchSyncLog()
        val scope = LibraryScopeRepository(s.provider)
        WatchStateSyncEngine(calroliaJellyfin(prefs), prefs, scope, baseline, this).start()
        val url = controlPlaneUrl() ?: return@LaunchedEffect
        HubHeartbeat(ControlPlaneClient(url), accountStore, prefs, scope::mintScopedAccessToken).run()
    }
}

/**
 * The watch-from-anywhere setup wizard, opened from Settings' "Watch from anywhere" page, joined to
 * the stored server, the companion on the local network, the Calrolia account's setup code and its
 * unlock. The file to paste is written by the new-server walkthrough from the folders named there;
 * Settings does not hold those folders, so here the wizard says so instead of writing one.
 */
@Composable
fun AnywhereWizardRoute(prefs: AppPrefs, s: MediaSource, onClose: () -> Unit) {
    val state = rememberAnywhereState()
    val lan = remember { OkHttpCompanionLan() }
    val clipboard = LocalClipboardManager.current
    var serverAddress by remember { mutableStateOf<String?>(null) }
    var entitled by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(s) {
        serverAddress = prefs.connection()?.serverUrl.orEmpty()
        entitled = runCatching { accountEntitlement()() }.getOrNull()
    }
    val address = serverAddress ?: return
    Box(Modifier.fillMaxSize().background(CalroliaColors.ink).padding(48.dp).onPreviewKeyEvent { e -> (e.type == KeyEventType.KeyDown && e.isBackKey()).also { if (it && !state.back()) onClose() } }) {
        AnywhereSetupScreen(
            state = state,
            compose = null,
            serverAddress = address,
            lan = lan,
            adminCredential = {
                prefs.connection()?.takeIf { s.bundle.setupFlow.isServerOwner() }?.let { ServerAdminCredential(it.userId, it.accessToken) }
            },
            claimCode = accountClaimCode(),
            entitled = entitled,
            television = false,
            onCopy = { clipboard.setText(AnnotatedString(it)) },
            onShare = null,
            onDone = onClose,
            onLater = onClose,
            loadLibraries = { s.bundle.catalog.libraries().filter { it.purchased == null } },
            saveReachableLibraries = { ids -> s.setup.updateReachableLibraries(ids) },
        )
    }
}
