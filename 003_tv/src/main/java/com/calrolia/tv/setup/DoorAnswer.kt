package com.calrolia.tv.setup

/**
 * What knocking on a door said.
 */
sealed interface DoorAnswer {
    /** The server answered as expected. */
    data object Ok : DoorAnswer

    /** Something answered but refused, with its status and the reason given. */
    data class Refused(val status: Int, val why: String) : DoorAnswer

    /** Nobody answered. */
    data class Unreachable(val why: String) : DoorAnswer
}
