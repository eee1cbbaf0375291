/*
 * Builds the purchases screen and the program-wide pieces around it: a lazily opened ledger in the
 * config folder, a bundle wrapper that sets a PurchasedCatalog over the source's catalog, and the
 * release offer and Seerr lookup as Compose state. In PurchasesRoute, a picked export is scanned
 * into a plan. The user's switches and typed names become choices, and the bring-in button turns
 * plan and choices into catalog JSON for catalog.importPurchasedCatalog. Fetching builds candidate
 * addresses and lets fetchPurchaseList write into the ledger. After an import or a fetch, the note
 * is read again from the ledger snapshot, so the screen shows what the list now holds.
 */
package com.calrolia.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.HomeServerProbe
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.library.admin.HttpLatestVersions
import com.calrolia.tv.purchased.PurchasedCatalog
import com.calrolia.tv.purchased.PurchasedImportOutcome
import com.calrolia.tv.purchased.PurchasedLedger
import com.calrolia.tv.purchased.PurchasedWalls
import com.calrolia.tv.purchased.delivery.OkHttpPurchaseList
import com.calrolia.tv.purchased.delivery.PurchaseListDelivery
import com.calrolia.tv.purchased.delivery.fetchPurchaseList
import com.calrolia.tv.purchased.delivery.purchaseListCandidates
import com.calrolia.tv.purchased.ingest.PurchasedExportSource
import com.calrolia.tv.purchased.ingest.PurchasedImport
import com.calrolia.tv.purchased.ingest.planOf
import com.calrolia.tv.seerr.HttpSeerrProbe
import com.calrolia.tv.seerr.SeerrDetector
import com.calrolia.tv.seerr.SeerrPresence
import com.calrolia.tv.seerr.SeerrService
import com.calrolia.tv.settings.PasswordField
import com.calrolia.tv.settings.ReachableLibraryRow
import com.calrolia.tv.settings.SettingsActionRow
import com.calrolia.tv.settings.SettingsCopy
import com.calrolia.tv.settings.SettingsGroupHeader
import com.calrolia.tv.settings.SettingsTitle
import com.calrolia.tv.settings.StatusLine
import com.calrolia.tv.settings.arrowsWalkRows
import com.calrolia.tv.settings.isBackKey
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.update.ReleaseOffer
import com.calrolia.tv.update.StoreUpdate
import com.calrolia.tv.update.releaseOffer
import java.io.File
import java.time.LocalDate
import javax.swing.JFileChooser
import kotlinx.coroutines.launch

/** The purchase list of this device, in the config folder. */
val programPurchases: PurchasedLedger by lazy { PurchasedLedger(File(configDir(), "purchases")) }

/** [bundle] with the purchased walls of [ledger] beside its libraries. */
fun withPurchasedWalls(bundle: MediaSourceBundle, ledger: PurchasedLedger = programPurchases): MediaSourceBundle = MediaSourceBundle(
    bundle.sessionProvider, PurchasedCatalog(bundle.catalog, ledger), bundle.playback,
    bundle.setupFlow, bundle.audio, bundle.comicCovers, bundle.comicReader,
)

/** Opens [url] in the browser; where there is none, the line to show instead, naming the page. */
fun openPage(url: String): String? =
    runCatching { openInBrowser(url) }.exceptionOrNull()?.let { "Open this page: $url" }

/** The release manifest's address: the `debug.calrolia.latest_url` setting, else the published one. */
fun latestReleaseUrl(): String =
    StoreUpdate.parseDevLatestUrl(System.getProperty(StoreUpdate.DEV_LATEST_URL_PROPERTY)) ?: HttpLatestVersions.DEFAULT_URL

/** The newer release this copy is offered, read once; null while it is read and when there is none. */
@Composable
fun rememberReleaseOffer(): ReleaseOffer? = produceState<ReleaseOffer?>(null) {
    // The address is read once, so the version check and the fetch use the same manifest;
    // produceState with no keys runs this block once while the caller stays composed.
    val url = latestReleaseUrl()
    // A failed read of any kind becomes null, the same as having no newer release, so the caller
    // shows no offer instead of an error.
    value = runCatching { releaseOffer(url, appVersion(), HttpLatestVersions(url)::fetch) }.getOrNull()
}.value

/** The Jellyseerr or Overseerr beside the stored server, on the home network; null while it is looked for and when there is none. */
@Composable
fun rememberSeerr(prefs: AppPrefs): SeerrService? {
    // The server URL is read through a lambda, so each resolve sees the connection stored at that
    // moment; remember rebuilds the probes only when prefs changes.
    val presence = remember(prefs) { SeerrPresence(SeerrDetector(HttpSeerrProbe()), { prefs.connection()?.serverUrl }, HomeServerProbe(prefs)::isPrivateHost) }
    // Keyed on presence, so a new presence looks again; a resolve that throws counts as no Seerr.
    return produceState<SeerrService?>(null, presence) { value = runCatching { presence.resolve() }.getOrNull() }.value
}

/** Picks an export with the system's file chooser: a Takeout zip or folder, `Library.json`, or the orders CSV. */
fun chooseExport(): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Choose a Google Takeout or an Amazon orders export"
        // Directories are allowed because a Takeout may be an unpacked folder as well as a zip or
        // a single file.
        fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
    }
    // Cancelling or closing the dialog gives null, which the caller's ?.let treats as nothing
    // picked.
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/**
 * Purchases: what the list on this device holds, bringing in a Takeout or an Amazon export
 * (the titles the readers cannot rule on are put to the user, each a switch), and fetching the
 * list from Calrolia on the computer at its remembered or typed address. The list goes in
 * through [catalog]'s import.
 */
@Composable
fun PurchasesRoute(prefs: AppPrefs, catalog: PurchasedCatalog, onBack: () -> Unit, pickExport: () -> File? = ::chooseExport) {
    val scope = rememberCoroutineScope()
    val ledger = catalog.ledger
    // Read from the ledger at first composition; fetch and bring-in both read it again once they
    // have written.
    var note by remember { mutableStateOf(PurchasedWalls.snapshotNote(ledger.snapshot())) }
    // While this is null, the review rows and the bring-in button are not shown.
    var plan by remember { mutableStateOf<PurchasedImport.Plan?>(null) }
    // The keys of the titles the user has switched on; it starts empty on each new export.
    var include by remember { mutableStateOf(emptySet<String>()) }
    // Names typed for titles the export carries no name for, by candidate key.
    var titles by remember { mutableStateOf(emptyMap<String, String>()) }
    // The import status text and whether it shows as a warning; null shows no line.
    var importLine by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The last delivery outcome; it drives the row's hint and whether the typed-address field is
    // offered.
    var outcome by remember { mutableStateOf<PurchaseListDelivery.Outcome?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Starts from the address the ledger remembers, else empty.
    var typed by remember { mutableStateOf(ledger.purchaseListAddress().orEmpty()) }
    fun fetch() {
        // Set before launching, so a second press during the fetch is ignored by the !busy checks
        // below.
        busy = true
        scope.launch {
            // Candidates come from the typed address and the stored server URL, with the
            // private-host check deciding which hosts count as home.
            val candidates = purchaseListCandidates(typed, prefs.connection()?.serverUrl, HomeServerProbe(prefs)::isPrivateHost)
            // fetchPurchaseList writes the fetched list through ledger.store and saves the address
            // through savePurchaseListAddress.
            outcome = fetchPurchaseList(OkHttpPurchaseList(), candidates, keep = ledger::store, remember = ledger::savePurchaseListAddress)
            note = PurchasedWalls.snapshotNote(ledger.snapshot())
            busy = false
        }
    }
    // The Back key acts on key-down only, and the event is consumed only when it was Back.
    Box(
        Modifier.fillMaxSize().background(CalroliaColors.Ink)
            .onPreviewKeyEvent { e -> (e.type == KeyEventType.KeyDown && e.isBackKey()).also { if (it) onBack() } }
            .arrowsWalkRows(),
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 80.dp, vertical = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(Modifier.widthIn(max = 820.dp).fillMaxWidth()) {
                SettingsTitle("Purchases")
                StatusLine(SettingsCopy.PURCHASED_WALLS_HANDOFF_NOTE, warning = false)
                note?.let { StatusLine(it, warning = false) }

                SettingsGroupHeader("Bring in an export")
                SettingsActionRow("Choose a Google Takeout or Amazon orders export", {
                    pickExport()?.let { file ->
                        val scanned = planOf(PurchasedExportSource.scan(file))
                        // An export with no candidates leaves no plan, so only its skipped line
                        // shows.
                        plan = scanned.takeIf { it.candidates.isNotEmpty() }
                        include = emptySet()
                        // Switches and names from an earlier export are cleared, so they cannot
                        // carry over to this one.
                        titles = emptyMap()
                        // Skipped reasons are joined into one line; it is a warning only when
                        // nothing could come in. With no skipped entries the line is null and
                        // disappears.
                        importLine = scanned.skipped.joinToString(" ").takeIf { it.isNotEmpty() }?.let { it to scanned.candidates.isEmpty() }
                    }
                }, hint = "A Takeout zip or folder, Library.json, or ${PurchasedExportSource.AMAZON_FILE}", autoFocus = true)
                plan?.let { p ->
                    p.needsYou.forEach { c ->
                        // A title the export carries no name for is named here before it can come in.
                        if (c.verdict == PurchasedImport.Verdict.NEEDS_TITLE) {
                            // Each keystroke replaces this key's entry in titles, so the row label
                            // below updates as the user types.
                            PasswordField("Name for ${c.key}", titles[c.key].orEmpty(), masked = false) { titles = titles + (c.key to it) }
                        }
                        // Only the names are passed here, so the label uses a typed name as soon
                        // as it exists; a blank name falls back to the key.
                        val named = PurchasedImport.Choices(titles = titles)
                        ReachableLibraryRow("${PurchasedImport.titleFor(c, named).ifBlank { c.key }} (${c.source}, ${PurchasedImport.kindFor(c, named)})", c.key in include, { on ->
                            include = if (on) include + c.key else include - c.key
                        }, hint = c.note)
                    }
                    val choices = PurchasedImport.Choices(include = include, titles = titles)
                    // Counted from resolve over the plan and the current choices, so the button
                    // text follows every switch: a count of 1 reads "Bring in 1 title".
                    val going = PurchasedImport.resolve(p, choices).count { it.included }
                    SettingsActionRow(if (going == 1) "Bring in 1 title" else "Bring in $going titles", {
                        scope.launch {
                            // The catalog carries today's ISO-8601 date as its generation date.
                            val json = PurchasedImport.catalogJson(p, choices, generatedAt = LocalDate.now().toString())
                            // Applied shows its summary plainly, Refused shows its message as a
                            // warning, and any other outcome shows its toString as a warning.
                            importLine = when (val o = catalog.importPurchasedCatalog(apply = true, catalogJson = json)) {
                                is PurchasedImportOutcome.Applied -> o.summary to false
                                is PurchasedImportOutcome.Refused -> o.message to true
                                else -> o.toString() to true
                            }
                            // The plan is cleared whatever the outcome, so the review rows close
                            // once the import has run.
                            plan = null
                            note = PurchasedWalls.snapshotNote(ledger.snapshot())
                        }
                    })
                }
                importLine?.let { (text, warning) -> StatusLine(text, warning) }

                SettingsGroupHeader("From your computer")
                // Presses during a running fetch are dropped; the hint reflects the last outcome
                // and whether a fetch is running.
                SettingsActionRow(PurchaseListDelivery.LABEL, { if (!busy) fetch() }, hint = PurchaseListDelivery.hint(outcome, busy))
                // The typed-address field and its retry row appear only when the last outcome
                // calls for them.
                if (PurchaseListDelivery.offersTypedAddress(outcome)) {
                    PasswordField(PurchaseListDelivery.TYPE_ADDRESS_LABEL, typed, masked = false) { typed = it }
                    StatusLine("For example ${PurchaseListDelivery.TYPE_ADDRESS_PLACEHOLDER}", warning = false)
                    // Retries with whatever is in typed, through the same fetch and busy guard.
                    SettingsActionRow(PurchaseListDelivery.TRY_ADDRESS_LABEL, { if (!busy) fetch() })
                }
                SettingsActionRow("Back", onBack, last = true)
            }
        }
    }
}
