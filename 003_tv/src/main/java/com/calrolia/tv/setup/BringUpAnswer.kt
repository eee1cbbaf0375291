package com.calrolia.tv.setup

/**
 * The outcome of bringing a server up. Not every answer is a failure, and the caller needs to know which.
 */
sealed interface BringUpAnswer {
    /**
     * The tally was read. [token] is signed in.
     */
    data class Ready(
        val token: String,
        val tally: SetupFolderTally,
        val proposal: LibraryProposal,
    ) : BringUpAnswer

    /**
     * Signed in, but the folders could not be tallied; [why] says what went wrong.
     */
    data class NoTally(
        val token: String,
        val why: String,
    ) : BringUpAnswer

    /**
     * The server has already finished setup and is running. Not a failure.
     */
    data class AlreadySetUp(
        val probe: ServerProbe,
    ) : BringUpAnswer

    /**
     * Could not be brought up: [act] is the step that failed and [why] is the reason.
     */
    data class Failed(
        val act: ColdBootAct,
        val why: String,
    ) : BringUpAnswer
}
