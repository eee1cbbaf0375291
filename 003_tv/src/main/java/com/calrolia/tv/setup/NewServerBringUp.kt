package com.calrolia.tv.setup

/**
 * Brings a freshly installed server through its first-run setup, one
 * [ColdBootAct] at a time, through the calls in [NewServerDoors].
 *
 * Each act is recorded in [journal] before it is attempted, so a failure
 * can be traced back to the step that was running.
 */
class NewServerBringUp(private val doors: NewServerDoors) {

    /** The acts attempted so far, in order. */
    private val _journal = mutableListOf<ColdBootAct>()
    /**
     * Returns a snapshot copy; callers cannot change the journal through it.
     */
    val journal: List<ColdBootAct> get() = _journal.toList()

    /** Probes the server, then sets its name, opens and creates the first
     * user, completes startup, signs in as that user and reads the folder
     * tally. A server that has already finished setup stops after the
     * probe. */
    suspend fun bringUp(
        baseUrl: String,
        serverName: String,
        adminName: String,
        adminPassword: String,
    ): BringUpAnswer {
        // Only this clear resets the journal; acts from createApproved append after the bring-up
        // acts.
        _journal.clear()

        _journal += ColdBootAct.PROBE
        val identity = when (val found = doors.probe(baseUrl)) {
            null -> return BringUpAnswer.Failed(
                ColdBootAct.PROBE,
                "Nothing answered on that address. Check that the container is running " +
                    "and that this device is on the same home network, then try again.",
            )
            else -> found
        }
        if (!identity.isCalroliaServer) {
            return BringUpAnswer.Failed(
                ColdBootAct.PROBE,
                NewServerCopy.notOurServer(identity.productName),
            )
        }

        // The server has already been set up; nothing left to do.
        if (identity.startupWizardCompleted == true) {
            return BringUpAnswer.AlreadySetUp(identity)
        }

        // Each act is appended before its call, so on failure the last journal entry names the
        // failing step.
        _journal += ColdBootAct.SET_NAME
        failure(doors.setServerName(baseUrl, serverName), ColdBootAct.SET_NAME)?.let { return it }
        _journal += ColdBootAct.OPEN_FIRST_USER
        failure(doors.openFirstUser(baseUrl), ColdBootAct.OPEN_FIRST_USER)?.let { return it }
        _journal += ColdBootAct.CREATE_FIRST_USER
        failure(
            doors.createFirstUser(baseUrl, adminName, adminPassword),
            ColdBootAct.CREATE_FIRST_USER,
        )?.let { return it }
        _journal += ColdBootAct.COMPLETE
        failure(doors.completeStartup(baseUrl), ColdBootAct.COMPLETE)?.let { return it }

        // Sign in as the user just created.
        _journal += ColdBootAct.AUTHENTICATE
        val token = when (val answer = doors.authenticate(baseUrl, adminName, adminPassword)) {
            is AuthAnswer.Ok -> answer.token
            is AuthAnswer.Refused ->
                return BringUpAnswer.Failed(ColdBootAct.AUTHENTICATE, answer.why)
            is AuthAnswer.Unreachable ->
                return BringUpAnswer.Failed(ColdBootAct.AUTHENTICATE, answer.why)
        }

        _journal += ColdBootAct.TALLY
        // A failed tally does not fail the bring-up; NoTally still carries the token so libraries
        // can be created later.
        return when (val answer = doors.tally(baseUrl, token)) {
            is TallyAnswer.Ok -> {
                val tally = answer.tally
                BringUpAnswer.Ready(token, tally, LibraryTyping.plan(tally.folders))
            }
            is TallyAnswer.Refused -> BringUpAnswer.NoTally(token, answer.why)
            is TallyAnswer.Unreachable -> BringUpAnswer.NoTally(token, answer.why)
        }
    }

    /**
     * Creates a library for each approved row, asking for a refresh only
     * with the last one, and reports which rows were created and which
     * failed.
     */
    suspend fun createApproved(
        baseUrl: String,
        token: String,
        rows: List<PlannedLibraryRow>,
    ): CreateReport {
        val done = mutableListOf<PlannedLibraryRow>()
        val refused = mutableListOf<CreateFailure>()
        // A failed row does not stop the loop; every row is attempted.
        rows.forEachIndexed { index, row ->
            _journal += ColdBootAct.CREATE_LIBRARY
            // refreshAfter is true only for the last index, so one refresh covers the whole batch.
            // An empty list makes no calls, asks for no refresh and returns an empty report.
            when (val answer = doors.createLibrary(
                baseUrl, token, row.name, row.type.wire, row.path,
                refreshLibrary = index == rows.lastIndex,
            )) {
                is DoorAnswer.Ok -> done += row
                is DoorAnswer.Refused ->
                    refused += CreateFailure(row, NewServerCopy.createRefused(row, answer))
                is DoorAnswer.Unreachable -> refused += CreateFailure(row, answer.why)
            }
        }
        return CreateReport(done, refused)
    }

    /**
     * Ok maps to null, so the `?.let { return it }` callers continue only on success.
     */
    private fun failure(answer: DoorAnswer, act: ColdBootAct): BringUpAnswer.Failed? = when (answer) {
        is DoorAnswer.Ok -> null
        is DoorAnswer.Refused ->
            BringUpAnswer.Failed(act, NewServerCopy.refused(act, answer.status, answer.why))
        is DoorAnswer.Unreachable -> BringUpAnswer.Failed(act, answer.why)
    }
}
