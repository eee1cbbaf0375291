/*
 * Carries the outcome of a setup folder tally request as a success, a refusal with status and
 * reason, or no contact.
 */
package com.calrolia.tv.library.admin

import com.calrolia.tv.setup.SetupFolderTally

sealed interface TallyResult {
    data class Ok(val tally: SetupFolderTally) : TallyResult

    data class Refused(val status: Int, val why: String) : TallyResult

    data class Unreachable(val why: String) : TallyResult

    /**
     * Refusals take their availability from their status code.
     */
    val availability: DoorAvailability
        get() = when (this) {
            is Ok -> DoorAvailability.PRESENT
            is Refused -> availabilityOf(status)
            is Unreachable -> DoorAvailability.UNREACHABLE
        }
}
