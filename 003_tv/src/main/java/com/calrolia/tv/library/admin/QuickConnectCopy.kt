package com.calrolia.tv.library.admin

/**
 * The words the Quick Connect group prints: every screen line, every refusal
 * sentence and the small explainers are decided here once.
 *
 * Approving a code is a real act - the device that asked becomes signed in
 * to this server, seeing whatever this account can see - so the confirmation
 * says so plainly.
 */
internal object QuickConnectCopy {
    /** The group's heading. */
    const val GROUP = "Quick Connect"

    /**
     * What Quick Connect is: the way a device with no keyboard signs in with
     * a code instead of a password.
     */
    const val CAPTION =
        "A television or a phone that cannot easily type a password can show a six-digit code " +
        "instead. Approve the code here and that device is signed in as you, seeing everything " +
        "you can see."

    /** Quick Connect is turned off on the server. */
    const val OFF_LINE =
        "Quick Connect is turned off on your server, so no device can ask to sign in this way. " +
        "Nothing on this screen turns it on - it is a setting on the server itself, and the " +
        "install guide has the line to change. Everything else keeps working exactly as it does."

    /** The server cannot list waiting codes - not the same as a dead server. */
    const val NO_LIST_LINE =
        "Your server cannot tell Calrolia which codes are waiting, so there is nothing to approve " +
        "here. A device can still show a code, and it has to be approved wherever that server is " +
        "managed."

    /** Nothing is waiting. */
    const val EMPTY_LINE =
        "No device is waiting to be let in. When one shows a code, it appears here."

    /** Everything waiting was hidden locally, which is not the same as an empty queue. */
    const val ALL_IGNORED_LINE =
        "Everything that was waiting is hidden on this device. Nothing was approved, and anything " +
        "still waiting stops working on its own within a few minutes."

    /** The waiting list could not be read. */
    const val UNAVAILABLE = "Calrolia could not ask your server which codes are waiting. Try again in a moment."

    /** An approval that never reached the server (distinct from a refusal). */
    const val ACT_UNREACHABLE = "Calrolia could not reach your server, so nothing was approved. Try again in a moment."

    /**
     * The row label offered alongside the waiting-list lines.
     */
    const val CHECK_AGAIN_ROW = "Check again"

    /** Shown while the waiting list is being read. */
    const val WORKING = "Asking your server..."

    /** The heading a waiting list reads under. */
    const val WAITING_HEADING = "Waiting to be let in"

    /** What stands where a device gave no name at all. */
    const val UNNAMED_DEVICE = "A device that did not give its name"

    /** The confirmation's explainer line. */
    const val CONFIRM_LINE =
        "It will be signed in as you. Only approve a code you can see on a screen in this house."

    /**
     * Approving signs the asking device in as this account, which is why CONFIRM_LINE and
     * confirmHeading() sit above this row.
     */
    const val APPROVE_ROW = "Approve"

    /**
     * Hides the request on this device only. ignored() says that nothing is approved or refused,
     * and the code still ages out on its own.
     */
    const val IGNORE_ROW = "Ignore it"

    const val NOT_NOW_ROW = "Not now"

    /** The approval call succeeded but the code is still listed as waiting. */
    const val NOT_CONFIRMED =
        "Your server took the approval but still lists that code as waiting. Look at the device " +
        "before trying again - nothing here can tell you more than that."

    /** The code expired or was already used. */
    const val CODE_GONE =
        "That code is no longer waiting. A code stops working a few minutes after it appears, and " +
        "one that has already been used does not come back. Ask the device to show a new one."

    /** Quick Connect was turned off on the server meanwhile. */
    const val TURNED_OFF = "Quick Connect has just been turned off on your server, so nothing can be approved."

    /** The server did not allow this account to approve. */
    const val NOT_ALLOWED = "Your server would not let you approve that code."

    /** Any other refusal. */
    const val REFUSED = "Your server did not approve that code. Nothing was changed, so it is safe to try again."

    /** The row that closes the confirmation once it is finished. */
    const val DONE_ROW = "Done"

    /**
     * One waiting request's device name, falling back when a server sent none
     * at all - a blank label would leave the confirmation asking after nothing.
     */
    fun deviceLabel(deviceName: String): String {
        // Trimming first means a name of only spaces counts as no name: "   " gives
        // UNNAMED_DEVICE, while " Den TV " gives "Den TV".
        val trimmed = deviceName.trim()
        // Never blank, so approved() and ignored() always open with something to name.
        return if (trimmed.isEmpty()) UNNAMED_DEVICE else trimmed
    }

    /**
     * The small second line under a request: the code to match against the
     * device's screen, said as "Code 123456".
     */
    fun codeHint(code: String): String = "Code $code"

    /**
     * The third line a request carries when it sent an app name, and nothing
     * at all when it did not.
     */
    fun appLine(appName: String): String? {
        // A blank or all-space app name gives null, so the caller drops the line instead of
        // printing a bare "Asking from ".
        val trimmed = appName.trim()
        return if (trimmed.isNotEmpty()) "Asking from $trimmed" else null
    }

    /**
     * The confirmation card's own question, naming the code so a mistaken tap
     * cannot be waved through.
     */
    fun confirmHeading(code: String): String = "Let this device in with code $code?"

    /**
     * The line a successful approval shows, naming the device rather than the
     * code.
     */
    fun approved(deviceName: String): String =
        "${deviceLabel(deviceName)} is being let in now. " +
        "If it does not come to life in a moment, ask it to show a new code."

    /**
     * The line an Ignore puts in place of the dismissed card: the request is
     * only hidden locally, nothing on the server moved, and the code still
     * ages out on its own.
     */
    fun ignored(deviceName: String): String =
        "${deviceLabel(deviceName)} is hidden from this list, on this device only. " +
        "Nothing was approved and nothing was refused - a code nobody approves stops working " +
        "on its own within a few minutes."
}
