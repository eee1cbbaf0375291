package com.calrolia.tv.library.admin

/**
 * The server's answer to a change, one shape across every change so the screen speaks
 * for them with one voice. If the server could not be reached at all, [status] is 0 and
 * [unreachableWhy] holds the reason. Every accessor honours that split so no other
 * screen has to.
 */
data class ChangeAnswer(
    /** The HTTP status; 0 = the server was not reached at all (see [unreachableWhy]). */
    val status: Int,
    val outcome: String? = null,
    val consequence: String? = null,
    /** The saved library. */
    val library: AdminLibrary? = null,
    /**
     * A move, said whole: which library, where its files now stand, and what
     * came along with them. Meaningful only on a move.
     */
    val oldLibraryId: String? = null,
    val newLibraryId: String? = null,
    val itemsCarried: Int? = null,
    /** A move's caveat — the new location is taken up after a restart. */
    val restartRequired: Boolean = false,
    /** The server's own sentence, read when the answer is too large. */
    val sentence: String? = null,
    val unreachableWhy: String? = null,
) {
    /** The server's door availability, read the way the door must read it. */
    val availability: DoorAvailability get() = when {
        // Unreachable is tested before the status, since its 0 is no HTTP status and must not
        // reach availabilityOf.
        unreachableWhy != null -> DoorAvailability.UNREACHABLE
        else -> availabilityOf(status)
    }

    /**
     * Both halves matter, so a 2xx that carries an unreachable reason still counts as failed.
     */
    val ok: Boolean get() = unreachableWhy == null && status in 200..299

    /**
     * An upload the server refused because the file was too large for one request
     * (unreachable is checked first; its 0 is not a size).
     */
    val tooLarge: Boolean get() = unreachableWhy == null && status == 413

    /**
     * The one reason-line for a failed change, resolved the same way everywhere so a
     * library refusal reads identically on every screen.
     */
    val refusalLine: String? get() = when {
        // Order matters: success yields no line, and unreachable is tested before any status
        // branch so its 0 never reads as a refusal.
        ok -> null
        availability == DoorAvailability.UNREACHABLE ->
            "Calrolia could not reach your server just now, so it cannot show your libraries. Try again in a moment."
        availability == DoorAvailability.NEEDS_SERVER_UPDATE ->
            "Your server needs its next update before Calrolia can change your libraries from here. Everything you watch is unaffected, and updates.example/updating has the steps."
        // The server's own sentence wins, and the fixed line covers a 413 that carried none.
        tooLarge -> sentence
            ?: "That was more than your server will read in one go, so nothing was changed. Try it in smaller pieces."
        else -> LibraryAdminCopy.refusalFor(outcome)
            ?: consequence
            ?: "Your server did not make that change. Nothing was altered, so it is safe to try again."
    }

    /**
     * Status 0 always comes with a reason, so availability and refusalLine treat it as
     * unreachable.
     */
    companion object {
        /** The server could not be reached at all. */
        fun unreachable(why: String): ChangeAnswer = ChangeAnswer(status = 0, unreachableWhy = why)
    }
}
