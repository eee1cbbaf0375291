package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.offline.DownloadManager
import com.calrolia.tv.remote.AccountPairing
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.EntitlementGuard
import com.calrolia.tv.remote.FunnelAddressRefresher
import com.calrolia.tv.remote.FunnelRefresh
import com.calrolia.tv.remote.PairingRedeemer
import com.calrolia.tv.remote.RemoteDesiredRequester
import com.calrolia.tv.remote.ScopedAccessHealer
import com.calrolia.tv.remote.ScopedAccessHealerHandle
import com.calrolia.tv.source.RemoteAccessVerifier
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.settings.CalroliaAccountPage
import com.calrolia.tv.settings.RemoteStatusPanel
import java.awt.Desktop
import java.io.File
import java.net.URI
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * The control plane's address: the `calrolia.control_plane_url` setting (a system property, else the
 * CALROLIA_CONTROL_PLANE_URL environment variable). Without it this build offers no account.
 */
fun controlPlaneUrl(): String? =
    (System.getProperty("calrolia.control_plane_url") ?: System.getenv("CALROLIA_CONTROL_PLANE_URL"))?.trim()?.ifEmpty { null }

/** The account session, one DataStore file beside the settings (one store per file per run). */
val accountStore: AccountStore by lazy {
    AccountStore(PreferenceDataStoreFactory.create { File(configDir().apply { mkdirs() }, "account.preferences_pb") })
}

/** Away-from-home access and downloads are entitled only as the signed-in account's control plane says. */
fun accountEntitlement(): suspend () -> Boolean = if (controlPlaneUrl() == null) ({ false }) else entitledBy(accountStore)

/** What [store] last heard from the control plane about the account's unlock. */
fun entitledBy(store: AccountStore): suspend () -> Boolean = { store.state.first().entitled }

/** The `calrolia.force_remote` setting: treat this device as away from home, as a test of the remote path. */
fun forceRemote(): Boolean = System.getProperty("calrolia.force_remote").toBoolean()

/** The Calrolia account page for Settings, or null when no control plane is set. */
fun accountSettingsPage(prefs: AppPrefs, s: MediaSource): (@Composable () -> Unit)? {
    val url = controlPlaneUrl() ?: return null
    return {
        val account = remember(url) { CalroliaAccount(ControlPlaneClient(url), accountStore, deviceName()) }
        CalroliaAccountPage(account, ::openInBrowser, remember(url, s) { accountPairing(url, prefs, s) })
    }
}

/** Pairing over the control plane at [url]: a redeemed code's published server is stored, once verified, through [s]'s setup. */
fun accountPairing(url: String, prefs: AppPrefs, s: MediaSource): AccountPairing {
    val control = ControlPlaneClient(url)
    return AccountPairing(control, accountStore, prefs, PairingRedeemer(control, accountStore, prefs, s.setup::saveVerifiedRemoteAccess), deviceName(),
        mintScoped = LibraryScopeRepository(s.provider)::mintScopedAccessToken)
}

/** Watch from anywhere's status on its Settings page, and switching it on or off, when a control plane is set. */
@Composable
fun RemoteStatusGroup(prefs: AppPrefs) {
    val url = controlPlaneUrl() ?: return
    val requester = remember(url) { RemoteDesiredRequester(ControlPlaneClient(url), accountStore, prefs::serverId) }
    RemoteStatusPanel(requester::load, requester::request, mediaServerName = null)
}

/** Binds the scoped-access self-heal to the control plane, when one is set; [verifier] verifies and stores the fresh credential. */
fun bindScopedHealer(handle: ScopedAccessHealerHandle, prefs: AppPrefs, verifier: RemoteAccessVerifier) {
    val url = controlPlaneUrl() ?: return
    handle.bind(ScopedAccessHealer(ControlPlaneClient(url), accountStore, verifier, prefs))
}

/**
 * The moved-funnel-address self-heal for the away path, when a control plane is set: true once the
 * account's paired row names a new address that [saveVerified] verified and stored. It runs inside
 * the provider's session build, which then connects again, so it drops no sessions itself.
 */
fun funnelAddressRefresh(prefs: AppPrefs, saveVerified: suspend (String, String, String?) -> Boolean): suspend () -> Boolean {
    val url = controlPlaneUrl() ?: return { false }
    val refresher = FunnelAddressRefresher(ControlPlaneClient(url), accountStore, prefs, saveVerified)
    return { refresher.refresh() is FunnelRefresh.Repaired }
}

/**
 * Re-checks the account's unlock while the program runs ([EntitlementGuard.refreshIfDue]: at once, then every six hours)
 * and hands each reading to [downloads], which stand down when the unlock has lapsed. A moved funnel address is left to
 * the session provider's own self-heal ([funnelAddressRefresh]).
 */
suspend fun EntitlementGuard.standDownWhenLapsed(downloads: DownloadManager): Nothing {
    while (true) {
        refreshIfDue()?.let { downloads.applyEntitlement(it) }
        delay(60_000L)
    }
}

/** Opens [url] in the system browser. */
fun openInBrowser(url: String) {
    Desktop.getDesktop().browse(URI(url))
}
