package com.calrolia.tv.library.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrolia.tv.setup.LibraryTyping
import kotlinx.coroutines.delay

/**
 * The Libraries-and-Server coordinator. It reads your libraries, status, diagnostics,
 * backups and quick-connect codes afresh from your Calrolia server, and it writes named
 * changes ONLY through the server's admin doors, reporting back what the server actually
 * answered. Bought titles are never changed here.
 */
class LibraryAdminFlow internal constructor(
    internal val doors: LibraryChangeDoors,
    private val baseUrl: suspend () -> String?,
    private val token: suspend () -> String?,
    /** The server's container name, used in the restart line. */
    private val containerName: () -> String = { "calrolia-server" },
) {
    var state: AdminState by mutableStateOf(AdminState.Loading)
        private set

    var act: AdminAct by mutableStateOf(AdminAct.None)
        private set

    /** The last named outcome of a library change - read back off the server's answer. */
    var libraryNotice: String? by mutableStateOf(null)
        internal set

    /** The last named outcome of a server change. */
    var serverNotice: String? by mutableStateOf(null)
        internal set

    /** The last named outcome of a Diagnostics change - a copy or a backup setting. */
    var diagnosticsNotice: String? by mutableStateOf(null)
        private set

    /** True while a change is in flight, so a second press cannot race the first. */
    var busy: Boolean by mutableStateOf(false)
        private set

    /** True once the plain explanation (what a change DOES) has been shown for this open act. */
    var explanationRendered: Boolean by mutableStateOf(false)
        private set

    /** The server's status readout, as last read. */
    var status: Readout<ServerStatusReadout> by mutableStateOf(Readout.Unreachable("Not asked yet"))
        private set

    /**
     * What you just chose for the server's discovery setting, held until the status
     * readout agrees. Null means nothing is held, so the readout's own word stands.
     */
    var discoveryPending: Boolean? by mutableStateOf(null)
        private set

    /** Times the fence refused a destructive change because its explanation had not been rendered. */
    var fenceRefusals: Int = 0
        private set

    /**
     * While non-null a folder retype is in flight: the removed library's ROOTS, waiting to
     * be added again with the type you choose.
     */
    var retypeTarget: List<String>? by mutableStateOf(null)
        private set

    /** The Diagnostics surface's own state: the server's answers as last read. */
    var diagnostics: DiagnosticsState by mutableStateOf(DiagnosticsState())
        private set

    /** Your server's copy history, read afresh for the Diagnostics list. */
    var backup: Readout<BackupReadout> by mutableStateOf(Readout.Unreachable("Not asked yet"))
        private set

    /**
     * Whether your server carries the backup switch door, taken from the last backup
     * settings answer. Null before Calrolia has asked.
     */
    var backupSwitch: DoorAvailability? by mutableStateOf(null)
        private set

    /**
     * Where a folder scan stands. [ScanStep.Working] carries how many items the server
     * reported seeing, when it reports any at all.
     */
    var scanStep: ScanStep by mutableStateOf(ScanStep.Idle)
        private set

    /** What your server's quick connect door said about being enabled - a READOUT, not a switch. */
    var quickConnectEnabled: Readout<Boolean> by mutableStateOf(Readout.Unreachable("Not asked yet"))
        private set
    var quickConnectPending: Readout<List<PendingCode>> by mutableStateOf(Readout.Unreachable("Not asked yet"))
        private set

    /** Whether the quick connect door has been asked yet. */
    var quickConnectAsked: Boolean by mutableStateOf(false)
        private set

    /** Codes the person chose to let pass for now; they stay in the pending list. */
    var quickConnectIgnored: Set<String> by mutableStateOf(emptySet())
        private set

    /** The last quick connect outcome line. */
    var quickConnectNotice: String? by mutableStateOf(null)
        private set

    /** The restart line, naming your server's container. */
    val restartLine: String get() = LibraryAdminCopy.restartLine(containerName())
    val container: String get() = containerName()

    val discovery: DiscoveryReadout? get() = status.valueOrNull?.discovery
    // A held choice outranks the server's configured value. With neither held nor read, the result
    // is null.
    val discoveryIntended: Boolean? get() = discoveryPending ?: discovery?.configured

    /** The backup switch control is listed only where the door is. */
    val backupSwitchOffered: Boolean get() = backupSwitch == DoorAvailability.PRESENT

    /** Which state the quick-connect readout is in ([QuickConnectApproval.stateOf]). */
    val quickConnectState: QuickConnectState
        get() = QuickConnectApproval.stateOf(
            quickConnectAsked,
            quickConnectEnabled,
            quickConnectPending,
        )

    /** The pending codes NOT chosen away for now. */
    val quickConnectWaiting: List<PendingCode>
        get() = QuickConnectApproval.visible(quickConnectPending.valueOrNull.orEmpty(), quickConnectIgnored)

    /** The outcome line each surface shows. */
    fun noticeFor(surface: AdminSurface): String? = when (surface) {
        AdminSurface.LIBRARIES -> libraryNotice
        AdminSurface.SERVER -> serverNotice
        AdminSurface.DIAGNOSTICS -> diagnosticsNotice
    }

    /** Read your server's status afresh. An unreachable server reads as one plain line. */
    suspend fun loadStatus() {
        val url = baseUrl()
        val tok = token()
        // Without both a URL and a token, no door is called.
        if (url == null || tok == null) {
            status = Readout.Unreachable("Calrolia could not reach your server just now. Try again in a moment.")
            return
        }
        status = doors.status(url, tok)
    }

    /** The plain explanation of what a change does has been rendered. */
    fun markExplanationRendered() {
        explanationRendered = true
    }

    /**
     * Read your libraries afresh from your Calrolia server, and add your tally beside the list.
     * A server that predates the admin door reads as the one honest line to UPDATE.
     */
    suspend fun load() {
        val url = baseUrl()
        val tok = token()
        if (url == null || tok == null) {
            state = AdminState.Unreachable
            return
        }
        // Loading is set only once a connection exists, so a missing URL or token goes straight to
        // Unreachable.
        state = AdminState.Loading

        val libs = when (val answer = doors.libraries(url, tok)) {
            is LibraryListAnswer.Refused -> {
                // No updated door -> the ONE honest line to UPDATE; anything else is unreachable.
                val availability = availabilityOf(answer.status)
                // Only a refusal that maps to NEEDS_SERVER_UPDATE gets the update line. Every
                // other refusal status reads as unreachable.
                state = if (availability == DoorAvailability.NEEDS_SERVER_UPDATE) {
                    AdminState.NeedsServerUpdate
                } else {
                    AdminState.Unreachable
                }
                return
            }
            is LibraryListAnswer.Unreachable -> {
                state = AdminState.Unreachable
                return
            }
            is LibraryListAnswer.Ok -> answer.libraries
        }

        val tallyResult = doors.tally(url, tok)
        // A failed tally does not block the list. tally is null unless the tally answer was Ok.
        state = AdminState.Ready(
            libraries = libs,
            tally = (tallyResult as? TallyResult.Ok)?.tally,
            tallyAvailability = tallyResult.availability,
        )
    }

    // ---- opening and closing a change's sheet --------------------------------------

    /** Open a change's sheet. Bought titles open no change sheet at all. */
    fun open(next: AdminAct) {
        // A null subject is not false, so acts with no subject always open.
        if (next.subject?.changeable == false) return
        act = next
        libraryNotice = null
        explanationRendered = false
    }

    /** Back out without touching anything. */
    fun close() {
        act = AdminAct.None
        explanationRendered = false
    }

    // ---- the named changes ---------------------------------------------------------

    /** Rename a library - unfenced. */
    suspend fun rename(library: AdminLibrary, name: String) = run(library) { url, tok ->
        renameLibrary(name, library, url, tok)
    }

    /** Add a folder under a library - fenced: refused while its explanation has not been rendered. */
    suspend fun addRoot(library: AdminLibrary, root: String): ChangeAnswer? {
        // A fence refusal returns null, never a ChangeAnswer, so callers can tell it apart from a
        // refusal by the server.
        if (!explanationRendered) {
            fenceRefusals += 1
            return null
        }
        return run(library) { url, tok ->
            val result = doors.addRoot(url, tok, library.id, root)
            libraryNotice = if (result.ok) {
                // A missing item count is shown as 0.
                LibraryAdminCopy.rootAdded(result.itemsCarried ?: 0)
            } else {
                result.refusalLine
            }
            result
        }
    }

    /** Add ANOTHER library over a folder you chose, with the kind you confirmed. */
    suspend fun addLibrary(
        offer: FolderOffer,
        kind: LibraryTyping.LibraryKind = offer.kind,
    ) = run(null) { url, tok ->
        // The kind defaults to the offer's own; a retype passes the one chosen instead.
        val result = doors.createLibrary(url, tok, name = offer.proposedName, collectionType = kind.wire, path = offer.path)
        libraryNotice = if (result.ok) {
            LibraryAdminCopy.added(offer.proposedName)
        } else {
            result.refusalLine
        }
        // A failed add keeps the retype roots, so the add can be tried again over the same
        // folders.
        if (result.ok) retypeTarget = null
        result
    }

    /** Remove a library - fenced: refused while its explanation has not been rendered. */
    suspend fun remove(library: AdminLibrary): ChangeAnswer? {
        if (!explanationRendered) {
            fenceRefusals += 1
            return null
        }
        return run(library) { url, tok ->
            val result = doors.removeLibrary(url, tok, library.name)
            libraryNotice = if (result.ok) {
                LibraryAdminCopy.removed(library.name)
            } else {
                result.refusalLine
            }
            result
        }
    }

    /**
     * RETYPE a folder library: remove it, then open ADD over its roots so YOU choose
     * the type. The removal still carries its own fence: it runs only after the explanation rendered.
     */
    suspend fun retype(library: AdminLibrary): ChangeAnswer? {
        // A null here means the fence refused, or run() returned nothing because it was busy,
        // unreachable or the title was bought. retypeTarget stays untouched then.
        val removed = remove(library) ?: return null
        if (!removed.ok) return removed
        // By now the successful removal has already gone through close() and load() inside run().
        // The roots are captured from the library passed in, not from the reloaded list.
        retypeTarget = library.roots
        // open() clears libraryNotice, so it must run before the retype line below is written.
        // Swapping the two loses that line.
        open(AdminAct.Add)
        // The removal already wrote its line; the notice now says a type is still owed.
        libraryNotice = LibraryAdminCopy.retypeRemoved(library.name)
        return removed
    }

    /** Drops a retype's pending roots and closes the sheet. */
    fun abandonRetype() {
        retypeTarget = null
        close()
    }

    /** Rename the Calrolia SERVER (the name Calrolia shows you) - unfenced, reversible. */
    suspend fun setServerName(name: String) = run(null) { url, tok ->
        setServerName(name, url, tok)
    }

    /** Turn the server's discovery beacon off or on. A refusal reads as the server's own line. */
    suspend fun setDiscovery(enabled: Boolean) = run(null) { url, tok ->
        val result = doors.serverSettings(url, tok, discoveryEnabled = enabled)
        serverNotice = when {
            !result.ok -> result.refusalLine
            result.restartRequired ->
                "Calrolia has written this down, and it takes effect the next time your server starts. Restart your server when you are ready. ${LibraryAdminCopy.discoveryNote(enabled)}"
            else -> LibraryAdminCopy.discoveryNote(enabled)
        }
        if (result.ok) {
            loadStatus()
            // What was just set is held as pending until the readout agrees with it.
            discoveryPending = if (discovery?.configured == enabled) null else enabled
        }
        result
    }

    // ---- the Diagnostics surface's own readouts and changes ------------------------

    /** Read your server's Diagnostics readouts afresh: status, memory, tally and libraries. */
    suspend fun loadDiagnostics(
        serverLabel: String? = null,
        serverVersion: String? = null,
        claimLine: String? = null,
    ) {
        val url = baseUrl()
        val tok = token()
        if (url == null || tok == null) {
            diagnostics = DiagnosticsState(loading = false)
            return
        }
        // copy() keeps the previous readouts on screen while loading. The missing-connection
        // branch above starts from a fresh DiagnosticsState and drops them.
        diagnostics = diagnostics.copy(loading = true)
        val stat = doors.status(url, tok)
        status = stat
        val memory = doors.memory(url, tok)
        val tallyResult = doors.tally(url, tok)
        val libs = doors.libraries(url, tok)
        // The page unlocks once the server has ANSWERED at all - an unreachable server is
        // its own message.
        val reachable = stat.availability != DoorAvailability.UNREACHABLE ||
            libs !is LibraryListAnswer.Unreachable
        diagnostics = DiagnosticsState(
            reachable = reachable,
            serverLabel = serverLabel,
            serverVersion = serverVersion,
            status = stat,
            memory = memory,
            tally = when (tallyResult) {
                is TallyResult.Ok -> Readout.Ok(tallyResult.tally)
                is TallyResult.Refused -> Readout.Refused(tallyResult.status, tallyResult.why)
                is TallyResult.Unreachable -> Readout.Unreachable(tallyResult.why)
            },
            libraries = (libs as? LibraryListAnswer.Ok)?.libraries ?: emptyList(),
            claimLine = claimLine,
            loading = false,
        )
    }

    /**
     * Read your server's copy history afresh, and ask whether it carries the backup
     * switch door until that is known.
     */
    suspend fun loadBackup() {
        val url = baseUrl()
        val tok = token()
        if (url == null || tok == null) {
            backup = Readout.Unreachable("Calrolia could not reach your server just now. Try again in a moment.")
            return
        }
        backup = doors.backup(url, tok)
        // The switch door is asked only while its availability is unknown or unreachable.
        if (backupSwitch == null || backupSwitch == DoorAvailability.UNREACHABLE) {
            val setting = doors.backupSettings(url, tok)
            backupSwitch = setting.availability
        }
    }

    /**
     * The library door's button: ask your server to LOOK at its folders again, and watch
     * the rescan finish. Calling it again WHILE it is still working is not a second scan.
     */
    suspend fun lookThroughFolders(
        door: ScanDoorKind,
        pollMs: Long = SCAN_POLL_MS,
    ) {
        // Only Working blocks a second call. Idle, Asked, Done and Failed all let a new run begin.
        if (scanStep is ScanStep.Working) return
        scanStep = ScanStep.Working()
        val url = baseUrl()
        val tok = token()
        if (url == null || tok == null) {
            scanStep = ScanStep.Failed("Calrolia could not reach your server, so nothing was started.")
            return
        }

        // The COMPATIBILITY door carries no progress: it asks your server to look, and the
        // numbers show themselves when your library next loads.
        if (door == ScanDoorKind.COMPAT) {
            scanStep = ScanStep.Working()
            val asked = doors.refreshLibraries(url, tok)
            scanStep = when {
                asked.ok -> ScanStep.Asked
                asked.availability == DoorAvailability.UNREACHABLE ->
                    ScanStep.Failed("Calrolia could not reach your server, so nothing was started.")
                else -> ScanStep.Failed(ScanCopy.failedLine(asked.refusalLine))
            }
            return
        }

        // The last scan's own error is latched state, so only an error that differs from
        // it can fail this run by name.
        val before = doors.status(url, tok).valueOrNull
        val priorError = before?.lastError
        val backendHad = before?.scanRunning == true
        scanStep = ScanStep.Working(if (backendHad) before?.itemsSeen else null)

        // A scan is asked for only when nothing is already running.
        if (!backendHad) {
            val started = doors.scan(url, tok)
            if (!started.ok) {
                scanStep = if (started.availability == DoorAvailability.UNREACHABLE) {
                    ScanStep.Failed("Calrolia could not reach your server, so nothing was started.")
                } else {
                    ScanStep.Failed(ScanCopy.failedLine(started.refusalLine))
                }
                return
            }
        }

        // When the server already had a scan running, began starts true. The first stopped readout
        // then ends the watch at once, with no start grace.
        var began = backendHad
        var polls = 0
        var missed = 0

        // With the defaults a poll comes every 3,000 ms. An unreadable read also counts toward the
        // start grace, so the grace can run out on failed reads. A stopped readout first counts as
        // finished on poll 3, about 9 s in, unless the scan was seen running first.
        while (true) {
            delay(pollMs)
            polls += 1
            val current = doors.status(url, tok).valueOrNull
            if (current == null) {
                // An unreadable status ends the watch only after several in a row.
                missed += 1
                // The watch ends on the fourth unreadable read in a row, not the third, because
                // the test is missed > 3. With the default pause that is about 12 s of silence.
                if (missed > MISSED_READS) {
                    scanStep = ScanStep.Failed("Calrolia could not reach your server, so nothing was started.")
                    return
                }
                continue
            }
            // Only consecutive unreadable reads count, so one good read starts the tally again.
            missed = 0
            if (current.scanRunning) {
                began = true
                scanStep = ScanStep.Working(current.itemsSeen)
                continue
            }
            // A scan not yet reported running is "not started yet", never "finished".
            if (!began && polls < START_GRACE_POLLS) continue
            // A new, named error is the only thing allowed to call this a failure.
            val newError = current.lastError?.takeIf { it != priorError }
            scanStep = when {
                newError != null -> ScanStep.Failed(ScanCopy.failedLine(newError))
                else -> ScanStep.Done
            }
            // The finished rescan changed the libraries, so read them again.
            if (newError == null) load()
            return
        }
    }

    /** Take a copy on demand. Reports the server's own named outcome, then reloads copies. */
    suspend fun takeBackup() = run(null) { url, tok ->
        val result = doors.takeBackup(url, tok)
        diagnosticsNotice = if (result.ok) {
            "Your server took a copy and checked that it opens."
        } else {
            "Your server could not finish a copy, and nothing you have was changed by the attempt."
        }
        // An accepted copy re-reads the backups here, and run() then reloads the libraries as
        // well.
        if (result.ok) loadBackup()
        result
    }

    /**
     * Set the copy window and the count kept. A server that predates the backup switch
     * door reads as ONE line to update in place of the control.
     */
    suspend fun setBackupSchedule(window: String, keepLast: Int) = run(null) { url, tok ->
        val result = doors.backupSettings(url, tok, enabled = null, window = window, keepLast = keepLast)
        // The write's own availability replaces the stored one, so the switch control can appear
        // or vanish after this call.
        backupSwitch = result.availability
        if (!result.ok) {
            diagnosticsNotice = if (result.availability == DoorAvailability.NEEDS_SERVER_UPDATE) {
                "Your server needs its next update before Calrolia can turn this on or off from here. Until then it is one line in your server's own settings file, and help.example/server-settings walks it, in the part about the nightly copy."
            } else {
                result.refusalLine
                    ?: "Calrolia could not change this on your server just now. Nothing was changed by the attempt."
            }
            // Returning the refused answer skips the re-read. With no library passed, run() leaves
            // the fence alone.
            return@run result
        }
        loadBackup()
        // Success is claimed only when the re-read report carries both settings.
        val now = backup.valueOrNull
        diagnosticsNotice = if (now == null) {
            "Calrolia could not change this on your server just now. Nothing was changed by the attempt."
        } else if (now.window == window && now.keepLast == keepLast) {
            DiagnosticsCopy.backupScheduleDone(window, keepLast)
        } else {
            "Calrolia asked, and your server is still reporting the schedule it had. This server may need its next update before it can be changed from here."
        }
        result
    }

    /** Turn the whole nightly copy on or off. Same one-line treatment as the schedule. */
    suspend fun setBackupEnabled(enabled: Boolean) = run(null) { url, tok ->
        val result = doors.backupSettings(url, tok, enabled = enabled)
        backupSwitch = result.availability
        if (!result.ok) {
            diagnosticsNotice = if (result.availability == DoorAvailability.NEEDS_SERVER_UPDATE) {
                "Your server needs its next update before Calrolia can turn this on or off from here. Until then it is one line in your server's own settings file, and help.example/server-settings walks it, in the part about the nightly copy."
            } else {
                "Calrolia could not change this on your server just now. Nothing was changed by the attempt."
            }
            return@run result
        }
        // The answer names what the server reports, not what was asked for, so re-read it.
        loadBackup()
        val reported = backup.valueOrNull?.enabled
        // The reported value is compared with the value asked for. null means the re-read carried
        // no report.
        diagnosticsNotice = when (reported) {
            enabled -> DiagnosticsCopy.backupSwitchDone(enabled)
            null -> "Calrolia could not change this on your server just now. Nothing was changed by the attempt."
            else ->
                "Calrolia asked, and your server is still reporting the setting it had. Give it a moment and look again."
        }
        result
    }

    // ---- quick connect ---------------------------------------------------------------

    /** Re-read the quick-connect door - your server's ENABLE setting and the PENDING codes. */
    suspend fun loadQuickConnect() {
        val url = baseUrl()
        val tok = token()
        if (url == null || tok == null) {
            quickConnectEnabled = Readout.Unreachable("Calrolia could not reach your server just now. Try again in a moment.")
            quickConnectPending = Readout.Unreachable("Calrolia could not reach your server just now. Try again in a moment.")
            quickConnectAsked = true
            return
        }
        quickConnectEnabled = doors.quickConnectEnabled(url, tok)
        quickConnectPending = doors.quickConnectPending(url, tok)
        quickConnectAsked = true
    }

    /** Approve a pending code, then say what the re-read pending list shows. */
    suspend fun approveQuickConnect(code: String) {
        // approveQuickConnect shares busy with run() but does not go through it. An accepted
        // approval therefore reloads only the quick-connect readouts, never the libraries.
        if (busy) return
        busy = true
        val (url, tok) = try { baseUrl() to token() } catch (e: Throwable) { busy = false; throw e }
        if (url == null || tok == null) {
            busy = false
            quickConnectNotice = "Calrolia could not reach your server, so nothing was approved. Try again in a moment."
            return
        }
        // The device name is taken before approval, because the re-read list may no longer hold
        // the code. An unknown code gives an empty name.
        val deviceName = quickConnectPending.valueOrNull.orEmpty().firstOrNull { it.code == code }?.deviceName.orEmpty()
        val result = try {
            doors.approveQuickConnect(url, tok, code)
        } finally {
            // busy is released before the re-read, so the re-read itself is never blocked.
            busy = false
        }
        // The pending list is read again before anything is said.
        loadQuickConnect()
        // True when the server still lists the code after approval. The notice is built from that,
        // not only from the write's answer.
        val stillWaiting = quickConnectPending.valueOrNull.orEmpty().any { it.code == code }
        quickConnectNotice = QuickConnectApproval.noticeFor(result, deviceName, stillWaiting)
    }

    /** Let one pending code pass for now; the code stays among the pending ones. */
    fun ignoreQuickConnect(code: String) {
        val deviceName = quickConnectPending.valueOrNull.orEmpty().firstOrNull { it.code == code }?.deviceName.orEmpty()
        // The code is only hidden from quickConnectWaiting. quickConnectPending still holds it.
        quickConnectIgnored = quickConnectIgnored + code
        quickConnectNotice = QuickConnectCopy.ignored(deviceName)
    }

    /** Clears the quick-connect notice. */
    fun clearQuickConnectNotice() {
        quickConnectNotice = null
    }

    /** Shared flow: mark busy, resolve your connection, run the write, reload on success. */
    private suspend fun run(
        library: AdminLibrary?,
        body: suspend (String, String) -> ChangeAnswer?,
    ): ChangeAnswer? {
        // A bought title is never a Calrolia library to change.
        if (library != null && !library.changeable) {
            libraryNotice = "Bought titles, not files on your server - nothing to change here"
            return null
        }
        // The bought-title check comes first, so such a title still gets its notice even while
        // another change is in flight.
        if (busy) return null
        busy = true
        val (url, tok) = try { baseUrl() to token() } catch (e: Throwable) { busy = false; throw e }
        if (url == null || tok == null) {
            busy = false
            // run() serves both library and server changes, so both notices carry the line.
            // diagnosticsNotice is left as it was.
            libraryNotice = "Calrolia could not reach your server just now, so it cannot show your libraries. Try again in a moment."
            serverNotice = "Calrolia could not reach your server just now, so it cannot show your libraries. Try again in a moment."
            return null
        }
        // busy is cleared in finally, so a throwing write cannot leave every later change blocked.
        // The exception still propagates, and no reload runs.
        val result = try {
            body(url, tok)
        } finally {
            busy = false
        }
        // A change the server accepted closes the sheet and re-reads the libraries.
        if (result?.ok == true) {
            close()
            load()
        }
        // A refused change on a library must re-render its explanation before a retry may be
        // reachable - the fence requires a FRESH render per attempt.
        if (library != null && result != null && !result.ok) explanationRendered = false
        return result
    }

    private companion object {
        /** Default pause between status polls while a scan runs. */
        const val SCAN_POLL_MS: Long = 3_000

        /** Polls a scan may spend not yet reported running before a stopped readout counts as finished. */
        const val START_GRACE_POLLS: Int = 3

        /** Unreadable status reads tolerated in a row; one more ends the watch. */
        const val MISSED_READS: Int = 3
    }
}
