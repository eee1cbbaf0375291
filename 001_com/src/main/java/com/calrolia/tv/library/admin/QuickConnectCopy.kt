package com.calrolia.tv.library.admin

/**
 * Everything the Quick Connect panel says that the rows themselves do not already
 * say, in one place.
 */
object QuickConnectCopy {
    const val GROUP = "Quick Connect"

    const val CAPTION =
        "A device that cannot easily type a password can show a six-digit code instead. " +
            "Approve it here and that device is signed in as you."

    // --- nothing to show -------------------------------------------------------------

    const val OFF_LINE =
        "Quick Connect is turned off on your server. Turning it on is a setting on the " +
            "server itself - help.example/server-settings has the line."

    /**
     * For a server that cannot list waiting codes at all. UNAVAILABLE covers a listing read that
     * failed this time.
     */
    const val NO_LIST_LINE =
        "Your server cannot tell Calrolia which codes are waiting, so there is nothing to " +
            "approve here. A device can still show a code, and it has to be approved wherever " +
            "that server is managed."

    const val EMPTY_LINE =
        "No device is waiting to be let in. When one shows a code, it appears here."

    /**
     * Distinct from [EMPTY_LINE]: nothing waiting and everything waiting being hidden
     * on this device are different situations.
     */
    const val ALL_IGNORED_LINE =
        "Everything that was waiting is hidden on this device. Nothing was approved, and " +
            "anything still waiting stops working on its own within a few minutes."
    const val UNAVAILABLE =
        "Calrolia could not ask your server which codes are waiting. Try again in a moment."

    /**
     * Speaks to an approval that never reached the server and states that nothing was approved.
     * UNAVAILABLE covers the listing read instead.
     */
    const val ACT_UNREACHABLE =
        "Calrolia could not reach your server, so nothing was approved. Try again in a moment."

    const val CHECK_AGAIN_ROW = "Check again"

    // --- the list --------------------------------------------------------------------

    /** Said while the read is in flight. */
    const val WORKING = "Asking your server..."

    const val WAITING_HEADING = "Waiting to be let in"

    /** Shown for a device that gave no name. */
    const val UNNAMED_DEVICE = "A device that did not give its name"

    /**
     * Trims first, so a whitespace-only name also falls back: "  " gives UNNAMED_DEVICE, and " Den
     * TV " gives "Den TV". Both approved and ignored go through this.
     */
    fun deviceLabel(deviceName: String): String =
        deviceName.trim().ifEmpty { UNNAMED_DEVICE }

    /** The code that tells one waiting device from another. */
    fun codeHint(code: String): String = "Code $code"

    /** Which application asked, or null when no name was given. */
    fun appLine(appName: String): String? =
        appName.trim().takeIf { it.isNotEmpty() }?.let { "Asking from $it" }

    /**
     * The code goes in exactly as given and is not trimmed, unlike the device name.
     */
    fun confirmHeading(code: String) = "Let this device in with code $code?"

    /** The warning shown before a code is approved. */
    const val CONFIRM_LINE = "It will be signed in as you. Only approve a code you can see on a screen in this house."

    const val APPROVE_ROW = "Approve"
    const val IGNORE_ROW = "Ignore it"
    const val NOT_NOW_ROW = "Not now"

    // --- what comes back -------------------------------------------------------------

    /** Approval, not completion: it makes no promise about the device coming alive. */
    fun approved(deviceName: String) =
        "${deviceLabel(deviceName)} is being let in now. " +
            "If it does not come to life in a moment, ask it to show a new code."

    /** What "ignore it" does, on this device and no other. */
    fun ignored(deviceName: String) =
        "${deviceLabel(deviceName)} is hidden from this list, on this device only. " +
            "Nothing was approved and nothing was refused - a code nobody approves " +
            "stops working on its own within a few minutes."

    /** The server took the approval but still lists the code as waiting. */
    const val NOT_CONFIRMED =
        "Your server took the approval but still lists that code as waiting. " +
            "Look at the device before trying again - nothing here can tell you " +
            "more than that."

    /**
     * Distinct from TURNED_OFF and REFUSED. Here the code itself expired or was already used, so
     * retrying the same code cannot help.
     */
    const val CODE_GONE =
        "That code is no longer waiting. A code stops working a few minutes after it " +
            "appears, and one that has already been used does not come back. " +
            "Ask the device to show a new one."

    const val TURNED_OFF =
        "Quick Connect has just been turned off on your server, so nothing can be approved."

    const val NOT_ALLOWED =
        "Your server would not let you approve that code."

    const val REFUSED =
        "Your server did not approve that code. Nothing was changed, so it is safe to try again."

    const val DONE_ROW = "Done"
}
