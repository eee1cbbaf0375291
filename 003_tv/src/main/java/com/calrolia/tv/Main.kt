package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.AwayQualityStore
import com.calrolia.tv.data.RemoteLinkMemory
import com.calrolia.tv.data.Transport
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.designsystem.CalroliaTheme
import com.calrolia.tv.home.HomeMenu
import com.calrolia.tv.home.HomeScreen
import com.calrolia.tv.home.rememberHomeUpdateRow
import com.calrolia.tv.members.ProfileChip
import com.calrolia.tv.model.Library
import com.calrolia.tv.reach.rememberAwayNoteState
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.EntitlementGuard
import com.calrolia.tv.remote.ScopedAccessHealerHandle
import com.calrolia.tv.settings.SettingsNav
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.setup.AppPrefsSetupMemory
import com.calrolia.tv.setup.HttpNewServerDoors
import com.calrolia.tv.setup.jvmAutoDetectDoors
import com.calrolia.tv.setup.SetupShell
import com.calrolia.tv.setup.SetupWizard
import com.calrolia.tv.source.ErrorRecovery
import com.calrolia.tv.source.MediaCatalog
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.MediaSourceSelection
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import com.calrolia.tv.source.mediaSourceRegistry
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The user's config folder for Calrolia: $XDG_CONFIG_HOME/calrolia, else ~/.config/calrolia. */
fun configDir(): File =
    File(System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() } ?: "${System.getProperty("user.home")}/.config", "calrolia")

/** The settings store, one DataStore file in the config folder. */
fun openPrefs(dir: File = configDir()): AppPrefs =
    AppPrefs(PreferenceDataStoreFactory.create { File(dir.apply { mkdirs() }, "calrolia.preferences_pb") })

/** The media source for the stored backend, the setup controller that its wizard saves through, the client provider under both, and the transport classifier. */
class MediaSource(val bundle: MediaSourceBundle, val setup: SetupController, val provider: JellyfinClientProvider, val classifier: TransportClassifier, val trakt: com.calrolia.tv.trakt.TraktGraph? = null, val registry: com.calrolia.tv.source.RegistryMediaSourceFactory? = null)

/** The transport classifier with this device's away quality and measured away links, which it keeps in [prefs] as they change. */
suspend fun awayClassifier(prefs: AppPrefs): TransportClassifier =
    TransportClassifier(forceRemote = forceRemote(), links = RemoteLinkMemory(System::currentTimeMillis)).also {
        AwayQualityStore.seed(it, prefs)
        AwayQualityStore.keep(it, prefs, CoroutineScope(SupervisorJob() + Dispatchers.IO))
    }

/** Builds the registered backends over [prefs] and hands out the one the stored connection names, else the paired remote access's kind ([MediaSourceSelection.seedFrom]). */
suspend fun openMediaSource(prefs: AppPrefs): MediaSource {
    val jellyfin = calroliaJellyfin(prefs)
    // Only the signed-in Calrolia account's entitlement allows away-from-home access.
    val entitled: suspend () -> Boolean = accountEntitlement()
    val classifier = awayClassifier(prefs)
    val heal = ScopedAccessHealerHandle() // a revoked scoped token asks the computer at home for a fresh one
    lateinit var setup: SetupController // a moved funnel address is verified and stored through setup, as pairing does
    val provider = JellyfinClientProvider(jellyfin, prefs, classifier, isEntitled = entitled, healScopedAccess = heal::heal,
        refreshFunnelAddress = funnelAddressRefresh(prefs) { host, token, user -> setup.saveVerifiedRemoteAccess(host, token, user) })
    setup = SetupController(jellyfin, prefs, LibraryScopeRepository(provider), resetSessions = { provider.reset() }).also { bindScopedHealer(heal, prefs, it) }
    val registry = mediaSourceRegistry(jellyfinMediaSource(provider, setup, classifier), emby = embyMediaSource(prefs, classifier, entitled), plex = plexMediaSource(prefs))
    val trakt = programTrakt(prefs)
    MediaSourceSelection.seedFrom(prefs) // the stored connection's backend, else the paired remote access's kind
    return MediaSource(withPurchasedWalls(withTrakt(registry.create(MediaSourceSelection.bindProcessGraph()), trakt)), setup, provider, classifier, trakt, registry)
}

fun main() = application {
    val prefs = remember { openPrefs() }
    remember { startCrashReports(crashReportDsn(), appVersion()) }
    var visible by remember { mutableStateOf(true) }
    var closeToTray by remember { mutableStateOf(false) }
    LaunchedEffect(prefs) { prefs.closeToTrayFlow.collect { closeToTray = it } }
    val focus = remember { mutableStateOf<FocusManager?>(null) }

    if (closeToTray && !visible) {
        Tray(icon = ColorPainter(CalroliaColors.Crimson), tooltip = "Calrolia", onAction = { visible = true }) {
            Item("Open Calrolia", onClick = { visible = true })
            Item("Quit", onClick = ::exitApplication)
        }
    }
    Window(
        onCloseRequest = { if (closeToTray && isTraySupported) visible = false else exitApplication() }, // no tray icon, no hiding
        visible = visible,
        title = "Calrolia",
        onPreviewKeyEvent = MusicKeys::preview,
        onKeyEvent = { MusicKeys.dispatch(it) || focus.value?.moveByArrow(it) == true },
        state = rememberWindowState(width = 1280.dp, height = 720.dp),
    ) {
        focus.value = LocalFocusManager.current
        CalroliaTheme { CalroliaApp(prefs) }
    }
}

/** What a TV's platform does with the D-pad: an arrow key that no focused control took moves focus that way. */
fun FocusManager.moveByArrow(event: KeyEvent): Boolean =
    event.type == KeyEventType.KeyDown && ARROWS[event.key]?.let { moveFocus(it) } == true

private val ARROWS = mapOf(Key.DirectionLeft to FocusDirection.Left, Key.DirectionRight to FocusDirection.Right, Key.DirectionUp to FocusDirection.Up, Key.DirectionDown to FocusDirection.Down)

/** The setup wizard while no connection is stored, else Home. */
@Composable
fun CalroliaApp(prefs: AppPrefs) {
    var source by remember { mutableStateOf<MediaSource?>(null) }
    var setUp by remember { mutableStateOf<Boolean?>(null) }
    var settingsOpen by remember { mutableStateOf(false) }
    var householdOpen by remember { mutableStateOf(false) }
    // Setup reopened by Change server: backing out of its first step returns to Settings.
    var changingServer by remember { mutableStateOf(false) }
    var browsing by remember { mutableStateOf<BrowseAt?>(null) }
    var openTitle by remember { mutableStateOf<String?>(null) }
    var downloadsOpen by remember { mutableStateOf(false) }
    var migrating by remember { mutableStateOf(false) } // Settings' Library & menu: Move from another server
    var playing by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // (item id, resume): the detail page's Play/Resume
    var nowPlaying by remember { mutableStateOf(false) }
    var reading by remember { mutableStateOf<Pair<MediaDetail, Int?>?>(null) } // (comic, start page): the detail page's Read
    var viewing by remember { mutableStateOf<PhotoOpen?>(null) } // the detail page's View
    var pairing by remember { mutableStateOf(false) } // setup's "Pair with a code"
    var opened by remember { mutableStateOf(0) } // bumped when setup stored another backend than the open one
    LaunchedEffect(prefs, opened) {
        loadDeviceChoices(prefs)
        // A device paired with a published server holds its away access alone, and opens Home too.
        source = openMediaSource(prefs).also { setUp = it.setup.hasUsableConnection() }
    }
    val s = source ?: return
    val pick = remember(s) { SetupBackend(prefs, s) }
    val music = rememberMusicPlayer(s.bundle, prefs).also { MusicKeys.Install(it, videoPlayerOnScreen = playing != null) }
    remember(s) { installComics(s); installPhotoViewer() }
    val profiles = rememberProfiles(prefs, s, setUp)
    val downloadScope = rememberCoroutineScope()
    // Downloads are unlocked only as the signed-in Calrolia account's entitlement says.
    val downloads = remember(s) { DetailDownloads(openDownloads(prefs, s.provider, isEntitled = accountEntitlement(), downloadScope), s.bundle.catalog, downloadScope) }
    val marks = remember(s) { journalled(s.bundle.catalog, downloads.downloads) } // watched marks made away from the server are sent later
    // The unlock is re-checked while the program runs: downloads stand down when it has lapsed.
    LaunchedEffect(s) { controlPlaneUrl()?.let { EntitlementGuard(ControlPlaneClient(it), accountStore, s.bundle.sessionProvider).standDownWhenLapsed(downloads.downloads.manager) } }
    var wallShows = false
    when (setUp) {
        null -> Unit
        false -> if (pairing) PairRoute(controlPlaneUrl()!!, prefs, s, onBack = { pairing = false }, onPaired = { pairing = false; setUp = true }) else SetupWizard(
            flow = pick.bundle.setupFlow,
            saveReachableLibraries = pick::saveReachableLibraries,
            loadLibraries = { pick.bundle.catalog.libraries().filter { it.purchased == null } }, // bought titles have no folders to travel
            onFinished = { SettingsNav.setupFinished(); changingServer = false; if (pick.switched) { setUp = null; opened++ } else setUp = true },
            backendChoice = pick.chooser(),
            onLeaveSetup = if (changingServer) ({ changingServer = false; settingsOpen = true; setUp = true }) else null,
            shell = SetupShell.PC,
            newServerBranch = remember(s) { newServerBranch(s.bundle.setupFlow) },
            nasBranch = remember { nasBranch() },
            setupMemory = remember { AppPrefsSetupMemory(prefs) },
            autoDetect = remember(s) {
                pick.autoDetect(jvmAutoDetectDoors(pick::discover, HttpNewServerDoors()))
            },
            whoIsWatching = profiles.doors,
            onPairInstead = controlPlaneUrl()?.let { { pairing = true } },
            migrateFromPlex = { detour, onContinue -> MigrateRoute(prefs, s, onContinue, detour) },
        )
        true -> when {
            playing != null -> playing!!.let { (id, resume) -> PlayerRoute(withLocalCopies(s.bundle, downloads.downloads), id, resume, onBack = { playing = null }, subtitleConcierge = remember(s) { com.calrolia.tv.source.jellyfin.SubtitleConcierge(s.provider) }, classifier = s.classifier) }
            reading != null -> reading!!.let { (item, page) -> ReaderRoute(s, item, page, onBack = { reading = null }, catalog = marks) }
            viewing != null -> PhotoRoute(s.bundle.catalog, viewing!!, onBack = { viewing = null })
            openTitle != null -> DetailRoute(marks, openTitle!!, onBack = { openTitle = null }, onPlay = { item, startMs -> if (!music.playDetail(s.bundle.catalog, item, startMs)) playing = item.id to (startMs > 0L) }, onRead = { item, page -> reading = item to page },
                onView = { viewing = photoOpenFrom(it, browsing?.let { b -> b.libraries.getOrNull(b.index)?.id }) },
                onDownload = downloads::press, downloadState = downloads.state(openTitle!!))
            householdOpen -> HouseholdRoute(prefs, s, onBack = { householdOpen = false })
            migrating -> MigrateRoute(prefs, s, onDone = { migrating = false })
            settingsOpen -> SettingsRoute(
                prefs, s,
                onClose = { settingsOpen = false },
                onReRunSetup = { keepServer -> settingsOpen = false; changingServer = keepServer; setUp = false },
                serverSettingsPage = { ServerAdminRoute(prefs, s.bundle.setupFlow::isServerOwner, onOpenHousehold = { householdOpen = true }) },
                downloads = downloads.downloads,
                accountPage = accountSettingsPage(prefs, s),
                onOpenMigration = { migrating = true },
            )
            nowPlaying -> NowPlayingRoute(music, onBack = { nowPlaying = false })
            browsing != null -> wallShows = true
            downloadsOpen -> DownloadsListRoute(downloads.downloads, onBack = { downloadsOpen = false }, onPlay = { playing = it to true })
            else -> key(profiles.generation) { HomeRoute(s.bundle.catalog, onOpenSettings = { settingsOpen = true }, onOpenLibrary = { browsing = it }, prefs = prefs, transport = s.classifier::classify, probeTransport = { probeHome(prefs, s.classifier) }, reconnect = s.bundle.sessionProvider::reset,
                failureMessage = { s.bundle.sessionProvider.connectionErrorMessage(it, ErrorRecovery.ReconnectRow) }, downloadsHeld = downloadsHeld(downloads.downloads), onOpenDownloads = { downloadsOpen = true }, profileChip = profiles.chip, onOpenProfiles = profiles::open) }
        }
    }
    // The wall stays composed under the title it opened (and that title's player, reader or viewer), so Back finds it as it was left.
    if (setUp == true) browsing?.let { at -> BrowseRoute(s.bundle.catalog, at, onBack = { browsing = null }, onOpenItem = { openTitle = it }, music = rememberBrowseMusic(music, s.bundle.catalog) { nowPlaying = true }, shown = wallShows) }
    if (setUp == true) ProfilesRoute(profiles)
    if (setUp == true) RunAnywhere(prefs, s)
    MusicScreensaverRoute(music, surfaceAllows = playing == null)
}

/** Home over [catalog]: the server's libraries, then the hub's own rows; Retry and Reconnect load again, Settings opens the settings page. */
@Composable
fun HomeRoute(
    catalog: MediaCatalog,
    onOpenSettings: () -> Unit,
    onOpenLibrary: (BrowseAt) -> Unit = {},
    prefs: AppPrefs? = null,
    transport: () -> Transport? = { null },
    /** Sets [transport] before each load, at start and on Retry or Reconnect: the home probe. */
    probeTransport: suspend () -> Unit = {},
    /** Drops the sessions before a Retry or Reconnect, so that load connects afresh (where a moved away address heals). */
    reconnect: suspend () -> Unit = {},
    /** The backend's own words for why the libraries did not load (e.g. watching away needs the unlock); null shows none. */
    failureMessage: (Throwable) -> String? = { null },
    downloadsHeld: Boolean = false,
    onOpenDownloads: () -> Unit = {},
    profileChip: ProfileChip? = null,
    onOpenProfiles: () -> Unit = {},
) {
    var phase by remember { mutableStateOf(HomeMenu.HubPhase.Connecting) }
    var libraries by remember { mutableStateOf(emptyList<Library>()) }
    var feeds by remember { mutableStateOf(emptyList<Library>()) }
    var attempt by remember { mutableStateOf(0) }
    var status by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(attempt) {
        phase = HomeMenu.HubPhase.Connecting
        if (attempt > 0) reconnect()
        probeTransport()
        runCatching { catalog.libraries() }
            .onSuccess { libraries = it; phase = HomeMenu.HubPhase.Ready; status = null }
            .onFailure { libraries = emptyList(); phase = HomeMenu.HubPhase.Unreachable; status = failureMessage(it) }
        feeds = if (libraries.isEmpty()) emptyList() else homeFeedRows(catalog, prefs?.favoritesRowEnabled() == true)
    }
    // The away-libraries notice: libraries seen at home that this connection does not reach.
    val away = prefs?.let { rememberAwayNoteState(it, transport, libraries, onScreen = true) }
    val release = rememberReleaseOffer()
    var releaseNote by remember { mutableStateOf<String?>(null) }
    HomeScreen(
        libraries = feeds + libraries + HomeMenu.hub(phase, libraries.isNotEmpty(), downloadsHeld = downloadsHeld, update = rememberHomeUpdateRow(release != null, libraries.isNotEmpty())),
        statusMessage = status ?: releaseNote,
        awayNotice = away?.notice,
        profileChip = profileChip,
        onOpenProfiles = onOpenProfiles,
        onDismissAwayNotice = away?.dismiss ?: {},
        onSelectLibrary = {
            when (it.id) {
                HomeMenu.RETRY_ID, HomeMenu.RECONNECT_ID -> attempt++
                HomeMenu.SETTINGS_ID -> onOpenSettings()
                HomeMenu.DOWNLOADS_ID -> onOpenDownloads()
                HomeMenu.UPDATE_ID -> releaseNote = release?.let { openPage(it.page) }
                else -> browseAt(it, libraries, feeds)?.let(onOpenLibrary)
            }
        },
    )
}
