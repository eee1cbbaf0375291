package com.calrolia.tv.remote

/**
 * Watch-from-anywhere outcomes other than "on" and "not reachable".
 *
 * Kept apart from [AwayTruthCopy] so every sentence the person holding the
 * remote reads can be checked here rather than read out of a composable.
 */
object AwayStatusCopy {

    // --- Off, and why -------------------------------------------------------

    /** Off because watching away from home is not set up for the household. */
    const val NOT_SET_UP = "OFF - watching away from home is not set up for your household yet."

    /** Off because the Calrolia account does not have it unlocked. */
    const val NOT_UNLOCKED = "OFF - Watch from anywhere is not unlocked on this Calrolia account yet."

    /**
     * The status could not be checked. Says what is known (home is unaffected)
     * and gives the likely reasons as a guess.
     */
    const val COULD_NOT_CHECK =
        "Calrolia could not check Watch from anywhere just now. Watching at home is unaffected. " +
            "Calrolia's service may be waking up, or this device may be offline - look again in a minute."

    // --- "Off for this TV" --------------------------------------------------

    /** Off for the given device, with what to do about it there. */
    fun offForThisDevice(device: AwayDevice): String = when (device) {
        // The when has no else branch, so a new AwayDevice value does not compile until it gets a
        // sentence here and in sessionExpired.
        AwayDevice.TV -> "OFF for this TV - it watches at home. " +
            "To watch away from home on another device, create a code under Pair a device."
        // Each device is told to take its code from a device other than itself: a phone from a TV
        // or computer, a PC from a TV or another computer.
        AwayDevice.PHONE -> "OFF for this phone - it watches at home. " +
            "To watch away from home, pair it with a code from your TV or computer."
        AwayDevice.PC -> "OFF for this PC - it watches at home. " +
            "To watch away from home, pair it with a code from your TV or another computer."
        // This is the only case about sharing rather than watching, so it points to the Watch from
        // anywhere switch instead of a pairing code.
        AwayDevice.SHARING_PC ->
            "OFF - this PC is not sharing your server outside your home. Turn it on under Watch from anywhere."
    }

    // --- The owner's session is gone -----------------------------------------

    /**
     * The device's Calrolia sign-in expired. The TV is sent to its own pairing
     * pane; the other devices to their Calrolia account screen.
     */
    fun sessionExpired(device: AwayDevice): String = when (device) {
        AwayDevice.TV -> "Your Calrolia session expired. Sign in again under Pair a device."
        AwayDevice.PHONE, AwayDevice.PC, AwayDevice.SHARING_PC ->
            "Your Calrolia session expired. Sign in again under Calrolia account."
    }
}
