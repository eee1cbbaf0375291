package com.calrolia.tv.library.admin

// The parsed answer to a library change: the HTTP status, what the server
// sent back with it, or why no answer came back at all.
data class ChangeAnswer(
    val status: Int,

    // Fields a given answer does not carry are null.
    val outcome: String? = null,
    val consequence: String? = null,
    val library: AdminLibrary? = null,

    val oldLibraryId: String? = null,
    val newLibraryId: String? = null,
    val itemsCarried: Int? = null,
    val restartRequired: Boolean = false,

    // The line shown for a too-large answer, when the server sent one.
    val sentence: String? = null,

    // Set when no answer came back at all.
    val unreachableWhy: String? = null,
) {
    val availability: DoorAvailability
        get() = unreachableWhy?.let { DoorAvailability.UNREACHABLE } ?: availabilityOf(status)

    val ok: Boolean get() = unreachableWhy == null && status in 200..299

    val tooLarge: Boolean get() = unreachableWhy == null && status == 413

    // The line to show, or null when the change stood.
    val refusalLine: String?
        get() =
            when {
                ok -> null

                // These two checks come before tooLarge and the outcome text, so they win whatever
                // the status.
                availability == DoorAvailability.UNREACHABLE ->
                    "Calrolia could not reach your server just now, so it cannot " +
                        "show your libraries. Try again in a moment."
                availability == DoorAvailability.NEEDS_SERVER_UPDATE ->
                    "Your server needs its next update before Calrolia can change " +
                        "your libraries from here. Everything you watch is " +
                        "unaffected, and the way to do this by hand is in the " +
                        "install guide."

                // The server's own sentence is preferred over the built-in one.
                tooLarge ->
                    sentence
                        ?: "That was more than your server will read in one go, so " +
                        "nothing was changed. Try it in smaller pieces."

                else ->
                    LibraryAdminCopy.refusalFor(outcome)
                        ?: consequence
                        ?: "Your server did not make that change. Nothing was " +
                        "altered, so it is safe to try again."
            }

    companion object {
        /**
         * Status 0 is never in 200..299, so ok stays false.
         */
        fun unreachable(why: String) = ChangeAnswer(status = 0, unreachableWhy = why)
    }
}
