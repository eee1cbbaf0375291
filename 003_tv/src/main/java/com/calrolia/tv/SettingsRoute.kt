package com.calrolia.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.AwayQuality
import com.calrolia.tv.data.AwayQualityStore
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.data.DevConfig
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.library.admin.QuickConnectPage
import com.calrolia.tv.model.Library
import com.calrolia.tv.player.PlaybackPrefs
import com.calrolia.tv.purchased.PurchasedCatalog
import com.calrolia.tv.offline.DownloadState
import com.calrolia.tv.offline.strandedHere
import com.calrolia.tv.settings.AwayFromHomePage
import com.calrolia.tv.settings.ChoiceRow
import com.calrolia.tv.settings.arrowsWalkRows
import com.calrolia.tv.settings.DownloadsGroupUi
import com.calrolia.tv.settings.DownloadsPage
import com.calrolia.tv.settings.LibraryAndMenuPage
import com.calrolia.tv.settings.LicensesScreen
import com.calrolia.tv.settings.PasswordCopy
import com.calrolia.tv.settings.PlaybackChoice
import com.calrolia.tv.settings.PlaybackPage
import com.calrolia.tv.settings.SettingsActionRow
import com.calrolia.tv.settings.SettingsCopy
import com.calrolia.tv.settings.SettingsHubScreen
import com.calrolia.tv.settings.SettingsNav
import com.calrolia.tv.settings.SettingsPage
import com.calrolia.tv.settings.StatusLine
import com.calrolia.tv.settings.ThisDevicePage
import com.calrolia.tv.settings.isBackKey
import com.calrolia.tv.settings.YourServerPage
import com.calrolia.tv.setup.quickConnectMayLead
import com.calrolia.tv.source.enforcesAwayQuality
import com.calrolia.tv.source.jellyfin.AccountPasswordController
import com.calrolia.tv.source.jellyfin.SegmentConcierge
import com.calrolia.tv.source.jellyfin.SegmentSetup
import com.calrolia.tv.source.jellyfin.SegmentSetupState
import com.calrolia.tv.source.jellyfin.ServerPluginConcierges
import com.calrolia.tv.ui.placeholder.DisplayPrefs
import java.util.Locale
import kotlinx.coroutines.launch

/** This build's version, as the settings and the crash reports name it. */
fun appVersion(): String = DevConfig.clientVersion(MediaSource::class.java.`package`?.implementationVersion)

/** Reset app: the settings, and what the program keeps beside them (the account session, the watch-sync log, the downloads), go; the sessions are dropped. */
suspend fun resetApp(prefs: AppPrefs, s: MediaSource, downloads: Downloads?) {
    prefs.clearAll()
    accountStore.clear()
    watchSyncLog().clear()
    downloads?.manager?.removeAll()
    s.bundle.sessionProvider.reset()
}

/** Puts this device's stored playback and display choices where the player and the walls read them. */
suspend fun loadDeviceChoices(prefs: AppPrefs) {
    PlaybackPrefs.autoPlayNext = prefs.autoPlayNext()
    PlaybackPrefs.skipPrompts = prefs.skipPrompts()
    PlaybackPrefs.audioLanguage = prefs.audioLanguage()
    PlaybackPrefs.deviceLanguage = Locale.getDefault().language.ifEmpty { "en" }
    DisplayPrefs.personalVideoPreviews = prefs.personalVideoPreviews()
}

/** Stores one playback choice. */
suspend fun AppPrefs.savePlaybackChoice(choice: PlaybackChoice) = when (choice) {
    is PlaybackChoice.AutoPlayNext -> saveAutoPlayNext(choice.on)
    is PlaybackChoice.SkipPrompts -> saveSkipPrompts(choice.on)
    is PlaybackChoice.AudioLanguage -> saveAudioLanguage(choice.code)
    is PlaybackChoice.VolumeNormalization -> saveVolumeNormalization(choice.on)
}

/**
 * The settings hub over the stored connection. Change server reopens setup over the stored server
 * ([onReRunSetup] with true: backing out keeps it, and Settings reopens on the page it left);
 * forgetting the server or resetting the app clears what is stored and returns to setup (false). [serverSettingsPage] is the
 * owner's Server settings page, where one is given.
 */
@Composable
fun SettingsRoute(
    prefs: AppPrefs,
    s: MediaSource,
    onClose: () -> Unit,
    onReRunSetup: (keepServer: Boolean) -> Unit,
    serverSettingsPage: (@Composable () -> Unit)? = null,
    downloads: Downloads? = null,
    accountPage: (@Composable () -> Unit)? = null,
    onOpenMigration: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    var loaded by remember { mutableStateOf<SettingsFacts?>(null) }
    var legalNotices by remember { mutableStateOf(false) }
    // Read with the rest, so the Downloads page's first row is there when the page takes focus.
    var downloadsUi by remember { mutableStateOf<DownloadsGroupUi?>(null) }
    LaunchedEffect(s) {
        downloadsUi = downloads?.let { downloadsGroupUi(it) }
        loaded = SettingsFacts(
            prefs.connection()?.serverUrl,
            runCatching { s.bundle.catalog.currentUserName() }.getOrNull(),
            runCatching { s.bundle.setupFlow.isServerOwner() }.getOrDefault(false),
            runCatching { s.bundle.catalog.libraries().filter { it.purchased == null } }.getOrDefault(emptyList()), // the purchased walls do not travel
            prefs.reachableLibraries(),
            prefs.closeToTray(),
            prefs.favoritesRowEnabled(),
        )
    }
    val facts = loaded ?: return
    // The choices a page shows again when it reopens in this visit, the legal notices included.
    var favoritesRow by remember { mutableStateOf(facts.favoritesRow) }
    var closeToTray by remember { mutableStateOf(facts.closeToTray) }
    var reachable by remember { mutableStateOf(facts.reachable) }
    var awayError by remember { mutableStateOf<String?>(null) }
    // The purchased walls' switches and the Purchases page, where the catalog carries them.
    val purchased = s.bundle.catalog as? PurchasedCatalog
    var purchasesOpen by remember { mutableStateOf(false) }
    var storeWalls by remember { mutableStateOf(purchased?.ledger?.optIns().orEmpty()) }
    val seerr = rememberSeerr(prefs)
    var seerrNote by remember { mutableStateOf<String?>(null) }
    val release = rememberReleaseOffer()
    var releaseNote by remember { mutableStateOf<String?>(null) }
    if (purchasesOpen && purchased != null) {
        PurchasesRoute(prefs, purchased, onBack = { purchasesOpen = false; storeWalls = purchased.ledger.optIns() })
        return
    }
    var anywhereOpen by remember { mutableStateOf(false) }
    if (anywhereOpen) {
        AnywhereWizardRoute(prefs, s, onClose = { anywhereOpen = false })
        return
    }
    if (legalNotices) {
        // Back from the list returns to Settings; the open licence reader takes its own Back first.
        Box(Modifier.onKeyEvent { e -> (e.type == KeyEventType.KeyDown && e.isBackKey()).also { if (it) legalNotices = false } }.arrowsWalkRows()) {
            LicensesScreen(onBack = { legalNotices = false })
        }
        return
    }
    val password = remember(s) { AccountPasswordController(s.provider) }
    val normalization by prefs.volumeNormalizationFlow.collectAsState(false)
    val backToSetup = { SettingsNav.reset(); onReRunSetup(false) }
    val awayQuality = s.bundle.setupFlow.backendKind.enforcesAwayQuality // only Jellyfin's away streams take the chosen cap
    val pages = buildMap<SettingsPage, @Composable () -> Unit> {
        put(SettingsPage.YOUR_SERVER) {
            YourServerPage(
                serverUrl = facts.serverUrl,
                userName = facts.userName,
                changePassword = password::changeMyPassword,
                onChangeServer = { SettingsNav.leaveForSetup(); onReRunSetup(true) },
                onForgetServer = { scope.launch { prefs.clearSetup(); s.bundle.sessionProvider.reset(); backToSetup() } },
            )
        }
        put(SettingsPage.PLAYBACK) {
            PlaybackPage(
                persist = { choice -> scope.launch { prefs.savePlaybackChoice(choice) } },
                volumeNormalization = normalization,
                serverSourceName = "Jellyfin",
                serverSkipIntro = { SkipIntroServerLine(s) },
            )
            s.trakt?.let { TraktSettingsGroup(it.controller) }
        }
        if (downloads != null) downloadsUi?.let { shown ->
            put(SettingsPage.DOWNLOADS) {
                DownloadsPage(shown, onForgetStranded = { scope.launch { forgetStranded(downloads); downloadsUi = downloadsGroupUi(downloads) } }) { next ->
                    downloadsUi = shown.copy(settings = next)
                    scope.launch { prefs.saveDownloadSettings(next); downloadsUi = downloadsGroupUi(downloads) }
                }
            }
        }
        put(SettingsPage.LIBRARY_AND_MENU) {
            LibraryAndMenuPage(
                onSetPersonalPreviews = { on -> scope.launch { prefs.savePersonalVideoPreviews(on) } },
                favoritesRow = favoritesRow,
                onSetFavoritesRow = { on -> favoritesRow = on; scope.launch { prefs.saveFavoritesRowEnabled(on) } },
                onOpenPurchases = purchased?.let { { SettingsNav.leaveForScreen(); purchasesOpen = true } },
                storeWalls = storeWalls,
                onSetStoreWall = { id, on -> purchased?.ledger?.setWall(id, on); storeWalls = purchased?.ledger?.optIns().orEmpty() },
                requests = seerr?.let { found -> (seerrNote ?: found.label) to { seerrNote = openPage(found.baseUrl) } },
                onOpenMigration = onOpenMigration?.let { open -> { SettingsNav.leaveForScreen(); open() } },
            )
        }
        put(SettingsPage.AWAY_FROM_HOME) {
            if (awayQuality) AwayQualityRow(prefs, s.classifier)
            AwayFromHomePage(facts.libraries, reachable, facts.isOwner, awayError) { ids ->
                val before = reachable
                reachable = ids
                scope.launch {
                    awayError = runCatching { s.setup.updateReachableLibraries(ids) }.exceptionOrNull()?.let {
                        if (reachable == ids) reachable = before
                        PasswordCopy.ERROR_TRANSIENT
                    }
                }
            }
            RemoteStatusGroup(prefs)
            if (facts.isOwner) SettingsActionRow("Set it up on your server", { SettingsNav.leaveForScreen(); anywhereOpen = true })
        }
        if (serverSettingsPage != null) put(SettingsPage.SERVER_ADMINISTRATION, serverSettingsPage)
        if (accountPage != null) put(SettingsPage.CALROLIA_ACCOUNT, accountPage)
        // Approving a code on the server at home, where the backend signs in that way.
        if (quickConnectMayLead(s.bundle.setupFlow)) put(SettingsPage.QUICK_CONNECT) { QuickConnectPage(remember(prefs) { serverAdminFlow(prefs) }) }
        put(SettingsPage.THIS_DEVICE) {
            ThisDevicePage(
                deviceName = deviceName(),
                version = appVersion(),
                closeToTray = closeToTray,
                onSetCloseToTray = { on -> closeToTray = on; scope.launch { prefs.saveCloseToTray(on) } },
                onOpenLegalNotices = { SettingsNav.leaveForScreen(); legalNotices = true },
                onResetApp = { scope.launch { resetApp(prefs, s, downloads); loadDeviceChoices(prefs); backToSetup() } },
                update = release?.let { offer -> offer.version to { releaseNote = openPage(offer.page) } },
                updateNote = releaseNote,
            )
        }
    }
    SettingsHubScreen(isOwner = facts.isOwner, pages = pages, onClose = onClose, awayQuality = awayQuality)
}

/** Watch from anywhere's quality on this device: each press steps to the next choice, kept through [AwayQualityStore]; under Auto, what it last chose. */
@Composable
private fun AwayQualityRow(prefs: AppPrefs, classifier: TransportClassifier) {
    val scope = rememberCoroutineScope()
    var quality by remember { mutableStateOf(classifier.awayQuality) }
    ChoiceRow(SettingsCopy.AWAY_QUALITY_ROW, SettingsCopy.awayQualityLabel(quality), onNext = {
        quality = AwayQuality.next(quality)
        AwayQualityStore.choose(quality, classifier, prefs, scope)
    })
    StatusLine(if (quality == AwayQuality.AUTO) AwayQualityStore.measuredLine(classifier) else SettingsCopy.awayQualityDetail(quality), warning = false)
    StatusLine(SettingsCopy.AWAY_QUALITY_HINT, warning = false)
}

/**
 * What the server does about marking intros (its segment plugin), said under Playback's skip switch, with setting the
 * plugin up, or removing it, where the signed-in user may.
 */
@Composable
fun SkipIntroServerLine(s: MediaSource) {
    val scope = rememberCoroutineScope()
    var segments by remember { mutableStateOf<SegmentConcierge?>(null) }
    var setup by remember { mutableStateOf<SegmentSetup?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(s) {
        segments = ServerPluginConcierges.forBackend(s.bundle.setupFlow.backendKind) { s.provider }?.segments
        setup = segments?.status()
    }
    val concierge = segments ?: return
    val now = setup ?: return
    fun change(block: suspend () -> Unit) = scope.launch {
        failed = runCatching { block() }.exceptionOrNull()?.let { (it as? IllegalStateException)?.message ?: PasswordCopy.ERROR_TRANSIENT }
        setup = concierge.status()
    }
    now.settingsLine()?.let { StatusLine(it, warning = false) }
    if (now.state == SegmentSetupState.OFFERED) SettingsActionRow("Set it up", { change { concierge.install() } })
    now.removableProvider?.let { SettingsActionRow("Remove $it", { change { concierge.remove() } }, destructive = true) }
    failed?.let { StatusLine(it, warning = true) }
}

/** What the Downloads page shows: the stored choices as the manager reads them, and its account of the storage. */
suspend fun downloadsGroupUi(downloads: Downloads): DownloadsGroupUi {
    val storage = downloads.manager.storage()
    val items = downloads.manager.state.value.items.values
    return DownloadsGroupUi(
        settings = downloads.settings(),
        usedBytes = storage.usedBytes,
        remainingBytes = storage.remainingBytes,
        budgetBytes = storage.budgetBytes,
        reserveBytes = storage.reserveBytes,
        activeCount = items.count { it.state == DownloadState.QUEUED || it.state == DownloadState.RUNNING },
        holdsEpisodes = items.any { it.seriesName != null },
        // Stood down: the unlock has gone, so new downloads wait while the copies still play.
        entitled = !downloads.manager.standDown,
        folderPath = downloads.manager.folder.path,
        parked = downloads.manager.parkedSets(),
    )
}

/** Deletes the copies left from servers this device no longer knows, as the Downloads page asks. */
suspend fun forgetStranded(downloads: Downloads) =
    downloads.manager.parkedSets().strandedHere().forEach { downloads.manager.forgetParked(it.serverId, it.userId) }

/** What the settings hub shows, read once when it opens. */
class SettingsFacts(
    val serverUrl: String?,
    val userName: String?,
    val isOwner: Boolean,
    val libraries: List<Library>,
    val reachable: Set<String>,
    val closeToTray: Boolean,
    val favoritesRow: Boolean,
)
