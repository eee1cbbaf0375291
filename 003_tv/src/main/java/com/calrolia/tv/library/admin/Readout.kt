package com.calrolia.tv.library.admin

/**
 * A readout's outcome: the value, a refusal the server answered with, or a
 * server that could not be reached.
 */
sealed interface Readout<out T> {
    data class Ok<T>(val value: T) : Readout<T>

    /**
     * Only status feeds availability. why is never consulted there.
     */
    data class Refused(val status: Int, val why: String) : Readout<Nothing>

    /**
     * Carries no status because the server never answered, so nothing is known about whether the
     * door exists.
     */
    data class Unreachable(val why: String) : Readout<Nothing>

    /**
     * What the outcome says about whether this door exists: a readout that
     * ran is present, a refusal is judged by its status ([availabilityOf]),
     * and an unreachable server is only unreachable.
     */
    val availability: DoorAvailability
        get() = when (this) {
            is Ok -> DoorAvailability.PRESENT
            is Refused -> availabilityOf(status)
            is Unreachable -> DoorAvailability.UNREACHABLE
        }

    /** The value only when the readout actually ran. */
    val valueOrNull: T?
        get() = (this as? Ok<T>)?.value
}
