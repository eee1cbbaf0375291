package com.calrolia.tv.settings

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Copy for the device-pairing flow.
 */
@StabilityInferred(parameters = 1)
object PairCopy {

    // — The "Pair a device" action on a signed-in device.

    const val PAIR_A_DEVICE_ROW = "Pair a device"
    /**
     * Same text as PAIR_A_DEVICE_CAPTION except the caption ends with a period.
     */
    const val PAIR_A_DEVICE_HINT =
        "Create a code so another device can watch away from home"
    const val PAIR_A_DEVICE_CAPTION =
        "Create a code so another device can watch away from home."

    // — The receiving end's pairing action.

    const val PAIR_THIS_PHONE_ROW = "Pair this phone"
    const val PAIR_THIS_PHONE_HINT =
        "Enter a code from your TV or computer to watch away from home"

    const val PAIR_THIS_PC_ROW = "Pair this PC"

    // — Creating a code the other device will type.

    const val MAKE_A_CODE = "Create a code"
    /**
     * "Five minutes" is spelled out here and in CODE_EXPIRES; both must change with
     * CODE_LIFETIME_MINUTES.
     */
    const val MAKE_A_CODE_HINT = "It works once, for five minutes"

    /** Shown before a code so the user knows where to enter it. */
    const val CODE_INSTRUCTION =
        "On the other device, choose Connect to your server, then Pair with a code, and enter:"

    const val CODE_EXPIRES = "This code works once, for five minutes."
    /**
     * Numeric form of the lifetime written in words in MAKE_A_CODE_HINT and CODE_EXPIRES.
     */
    const val CODE_LIFETIME_MINUTES = 5

    const val MAKE_A_NEW_CODE = "Make a new code"

    /**
     * "Pair with a code" must match the wording in CODE_INSTRUCTION.
     */
    const val READY_LINE =
        "You're signed in. Create a code, then enter it on the other device under Pair with a code."

    const val WATCH_FROM_ANYWHERE_BUTTON = "Watch from anywhere"

    /**
     * Names WATCH_FROM_ANYWHERE_BUTTON by its text; rename both together.
     */
    const val TURN_ON_FIRST = "Turn on Watch from anywhere first."

    /**
     * Points to PAIR_A_DEVICE_ROW by its text, as REDEEM_INSTRUCTION does.
     */
    const val AWAY_POINTER = "To watch on another device away from home, create a code under Pair a device."

    const val REDEEM_INSTRUCTION =
        "On a device signed in to Calrolia, open Settings, then " +
            "Pair a device, and create a code. Enter it here."

    /**
     * Same text as PAIR_THIS_PHONE_ROW, held in a separate constant.
     */
    const val PAIR_THIS_PHONE_BUTTON = "Pair this phone"

    const val ALREADY_PAIRED_LINE =
        "This phone is paired already. Pair it again only if watching " +
            "away from home stopped working."
}
