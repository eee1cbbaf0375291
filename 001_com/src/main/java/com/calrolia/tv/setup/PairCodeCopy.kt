/*
 * Holds fixed user-facing text for pairing with a code; only the button label is computed, by
 * appending the given shell's deviceNoun to "Pair this ".
 */
package com.calrolia.tv.setup

object PairCodeCopy {
    const val TITLE = "Pair with a code"

    const val RUNG = "Not on your home network? Pair with a code"

    const val INSTRUCTION =
        "On a device signed in to Calrolia, open Settings, then Pair a device, and create a code. Enter it here."

    /** Button label, worded for the shell's device. */
    fun button(shell: SetupShell) = "Pair this ${shell.deviceNoun}"

    const val FIELD_LABEL = "Pairing code"
    const val FIELD_PLACEHOLDER = "PAIR-XXXXXX"
}
