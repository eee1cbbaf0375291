package com.calrolia.tv.migrate

import com.calrolia.tv.setup.backendDisclaimer
import com.calrolia.tv.setup.combinedIndependence
import com.calrolia.tv.source.BackendKind

class MigrationController(
    private val connectors: List<ImportConnector>,
    /** The destination the migration writes into. */
    private val target: ImportTarget,
    /** Handed to the runner alongside the destination for every write. */
    private val fence: TargetFence = TargetFence.NONE,
    /** Injected so the approval poll's waits can be replaced. */
    private val sleep: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
    private val now: () -> Long = { 0L }
) {
    val state: MigrationState = MigrationState()

    // Worked out once. The list of connectors never changes after construction.
    private val sourceChoice = importSourceChoiceFor(connectors)

    init {
        // connector falls back to connectors.first(), which needs at least one entry.
        require(connectors.isNotEmpty()) {
            "a migration was built with no import source at all - the host should not have opened it"
        }
    }

    constructor(
        connector: ImportConnector,
        target: ImportTarget,
        fence: TargetFence = TargetFence.NONE,
        sleep: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
        now: () -> Long = { 0L }
    ) : this(listOf(connector), target, fence, sleep, now)

    /** A single-source host opened already committed to its only source - the picker is skipped. */
    init {
        (sourceChoice as? ImportSourceChoice.Only)?.let { state.chosenSource = it.connector }
    }

    /**
     * Under several serviceable sources, the rows the offer's `If you're using` column renders,
     * one each; empty otherwise.
     */
    val sourceRows: List<ImportConnector>
        get() = (sourceChoice as? ImportSourceChoice.Several)?.connectors ?: emptyList()

    /** The source name the offer's heading uses. */
    val headingSourceName: String = importSourceHeadingName(connectors)

    // --- The offer's guide row - a rule, not a picked source ---

    /** The guide row sits beside the `If you're using` column, so it shows only when there are source rows. */
    val showsGuideRow: Boolean
        get() = sourceRows.isNotEmpty()

    /** The guide row's backend disclaimer, which shares Jellyfin's own wording. */
    val guideDisclaimer: String?
        get() = backendDisclaimer(BackendKind.JELLYFIN)

    /** The source the flow runs against - the chosen one, else the first this host opened with. */
    private val connector: ImportConnector get() = state.chosenSource ?: connectors.first()

    /** The chosen connector's name. */
    val displayName: String get() = connector.displayName

    // --- What the offer shows for the current source ---

    /** Whether the current source offers the enrollment-code lane. */
    val supportsCodeLane: Boolean get() = connector.supportsCodeLane

    /** The address lane's labels - they carry the service's own acronyms and contracts, so they
     *  are the connector's to say. */
    val usernameLabel: String? get() = connector.usernameLabel
    val secretLabel: String? get() = connector.secretLabel
    val addressPlaceholder: String get() = connector.addressPlaceholder

    /** The current source's own disclaimer, if it has one. */
    val disclaimer: String? get() = connector.disclaimer

    // --- The review's independence line ---

    /** Every row's disclaimer plus the guide's (when its row shows), joined by combinedIndependence. */
    val sourceIndependenceLine: String?
        get() = combinedIndependence(
            sourceRows.mapNotNull { it.disclaimer } + listOfNotNull(
                guideDisclaimer.takeIf { showsGuideRow }))

    // --- Navigation ---

    fun accept() {
        state.error = null
        // Code-lane and address-lane services both open on the connect screen.
        state.stage = if (connector.supportsCodeLane) MigrateStage.CONNECT else MigrateStage.CONNECT
    }

    /** `If you're using` with several serviceable rows opens here and commits to the picked source. */
    fun chooseSource(connector: ImportConnector) {
        // The stale error is cleared before the stage moves, so it does not carry over to the next
        // screen.
        state.error = null
        state.chosenSource = connector
        state.stage = MigrateStage.CONNECT
    }

    /** `Your TV guide` on the offer opens the guide stage. */
    fun chooseGuide() {
        state.error = null
        state.stage = MigrateStage.GUIDE
    }

    /** Steps back one stage; returns false where there is nothing to step back to. */
    fun back(): Boolean = when (state.stage) {
        MigrateStage.OFFER -> false
        // A sweep already in flight is not abandoned: ask it to stop at its next source boundary.
        MigrateStage.RUNNING -> {
            // The stage stays RUNNING until the sweep itself stops. Back still reports that it was
            // handled.
            requestCancel()
            true
        }
        MigrateStage.READING -> {
            state.stage = MigrateStage.CONNECT
            true
        }
        MigrateStage.CONNECT -> {
            state.stage = MigrateStage.OFFER
            true
        }
        MigrateStage.CODE, MigrateStage.PICKER -> {
            // Clearing the code and leaving CODE also ends any approval poll in progress.
            state.code = null
            state.stage = MigrateStage.CONNECT
            true
        }
        MigrateStage.PREVIEW -> {
            state.stage = MigrateStage.CONNECT
            true
        }
        // Back from the guide rows lands on the offer; its own back() then returns false.
        MigrateStage.GUIDE -> {
            state.stage = MigrateStage.OFFER
            true
        }
        MigrateStage.FAILED -> {
            state.error = null
            state.stage = MigrateStage.CONNECT
            true
        }
        // A finished migration has nothing to step back to.
        MigrateStage.RESULT -> false
    }

    /** Asks the running sweep to stop between sources. */
    fun requestCancel() {
        state.cancelRequested = true
    }

    /** Expands or collapses the preview's shared unmatched-history peek. */
    fun toggleUnmatched() {
        state.unmatchedExpanded = !state.unmatchedExpanded
    }

    /** "Enter a code instead" - ask the service for a code and show it, then poll until the
     *  account approves the sign-in. */
    suspend fun startCodeLane() {
        // Cleared first, so a previous code is not shown while a new one is requested.
        state.error = null
        state.code = null
        state.stage = MigrateStage.CODE
        runCatching { connector.startCode() }
            .onSuccess { state.code = it }
            .onFailure { return fail(it) }
        // Poll the approval until it succeeds, the window closes, or the user backs out
        // (which leaves the CODE stage, ending the loop).
        awaitApproval()
    }

    private suspend fun awaitApproval() {
        // With no code or no secret to poll, this returns without polling, and the stage stays
        // where it is.
        val code = state.code ?: return
        val secret = code.secret ?: return
        var waited = 0L
        // At most 100 polls: a five-minute window at one poll every three seconds. The time counts
        // only the sleeps, not how long each approval check takes.
        while (waited < APPROVAL_WINDOW_MS) {
            // Backing out is checked before and after each sleep, so leaving the CODE stage ends
            // this loop within one poll interval.
            if (state.stage != MigrateStage.CODE) return // user backed out
            sleep(POLL_MS)
            if (state.stage != MigrateStage.CODE) return // user backed out during the sleep
            waited += POLL_MS
            // A failed approval check counts as "not yet", so a passing network error does not end
            // the code lane.
            val approved = runCatching { connector.isApproved(secret) }
                .getOrDefault(false)
            if (approved == true) {
                completeCode(secret)
                return
            }
        }
        // Reached only when the window runs out with the user still on the CODE stage and no
        // approval.
        state.error = "That code expired before it was approved. Try again."
        state.stage = MigrateStage.FAILED
    }

    private suspend fun completeCode(secret: String) {
        // The onFailure branch returns, so getOrThrow is only reached on success.
        val options = runCatching { connector.completeCode(secret) }
            .onFailure { return fail(it) }
            .getOrThrow().orEmpty()
        // Stored before branching, so the PICKER stage has the options to list.
        state.options = options
        when (val choice = importServerChoiceFor(options)) {
            // Nothing this device can reach: say so and point to the address lane.
            is ImportServerChoice.None -> {
                state.error =
                    "That account doesn't own a server this device can reach on this network. Enter its address instead."
                state.stage = MigrateStage.FAILED
            }
            is ImportServerChoice.Only -> choose(choice.option)
            is ImportServerChoice.Several -> state.stage = MigrateStage.PICKER
        }
    }

    suspend fun choose(option: ImportServerOption) {
        state.error = null
        // On failure this returns before survey(); survey() runs only with the new source in
        // place.
        runCatching { connector.useAccountServer(option) }
            .onFailure { return fail(it) }
            .onSuccess { state.source = it }
        survey()
    }

    /** "Enter the server address yourself" - the credentials lane. */
    suspend fun connectWithAddress() {
        state.error = null
        // A blank username or secret is passed as null, not as an empty string.
        runCatching {
            connector.useAddress(
                state.address,
                username = state.username.takeIf { it.isNotBlank() },
                secret = state.secret.takeIf { it.isNotBlank() }
            )
        }
            .onFailure { return fail(it) }
            .onSuccess { state.source = it }
        survey()
    }

    /** Reads the connected source and shows the preview - the no-surprises stop. */
    suspend fun survey() {
        // Calling survey() with no connected source ends in FAILED, not READING.
        val source = state.source ?: run {
            state.error = "Connect to a server first."
            state.stage = MigrateStage.FAILED
            return
        }
        state.stage = MigrateStage.READING
        // One read serves both the preview and the run.
        val surveyed = runCatching { MigrationSurvey.read(source, target) }
            .onFailure { return fail(it) }
            .getOrThrow()
        state.plans = surveyed.plans
        state.preview = surveyed.toPreview()
        // Each fresh survey starts with the unmatched-history peek collapsed.
        state.unmatchedExpanded = false
        state.stage = MigrateStage.PREVIEW
    }

    /** The run control - after the preview's deliberate confirmation. */
    suspend fun run() {
        // Clears any earlier cancel request, so an old one cannot stop this run. The runner's
        // continue check reads this flag each time it asks.
        state.cancelRequested = false
        state.progress = null
        state.stage = MigrateStage.RUNNING
        // If the runner throws, the stage becomes FAILED and no report is set.
        val report = runCatching {
            MigrationRunner(target, fence).run(
                state.plans,
                { state.progress = it },
                { !state.cancelRequested }
            )
        }.onFailure { return fail(it) }.getOrThrow()
        // The report and finished flag are set before the stage flips to RESULT.
        state.report = report.toReport()
        state.finished = true
        state.stage = MigrateStage.RESULT
    }

    /** "Check what changed" - re-read the server and return to the preview; a deliberate
     *  re-survey, not a persisted draft. */
    suspend fun recheck() {
        // Through READING, not a blind flip to PREVIEW: the preview shown must be the re-read one.
        state.stage = MigrateStage.READING
        survey()
    }

    private fun fail(t: Throwable) {
        // The wording comes from the current connector, so each service words its own failures.
        state.error = connector.errorMessage(t)
        state.stage = MigrateStage.FAILED
    }

    private companion object {
        // Poll every three seconds for up to five minutes.
        const val POLL_MS = 3_000L
        const val APPROVAL_WINDOW_MS = 5 * 60_000L
    }
}
