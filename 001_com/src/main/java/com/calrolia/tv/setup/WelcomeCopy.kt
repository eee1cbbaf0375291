package com.calrolia.tv.setup

/**
 * The first decision's words, held once, so every welcome screen reads the same values.
 */
object WelcomeCopy {

    /** The start of the heading; the shell's device noun follows it. */
    const val TITLE_PREFIX = "Set up Calrolia on this "

    /** The heading: [TITLE_PREFIX] followed by the shell's device noun. */
    fun title(shell: SetupShell): String = TITLE_PREFIX + shell.deviceNoun

    /** The body speaks of "this device", so it holds on every shell. */
    const val BODY =
        "Calrolia plays the movies and shows on your own server. " +
            "Choose how this device joins it."

    /** The card for joining a server the household already has. */
    const val CONNECT = "Connect to your server"

    /**
     * Hint under the CONNECT card.
     */
    const val CONNECT_HINT = "Your household already has a server."

    /** The card for setting up a new server. */
    const val NEW_SERVER = "Set up a new server"

    /**
     * Used on every shell but the PC. newServerHint returns this same text there.
     */
    const val NEW_SERVER_HINT_ELSEWHERE =
        "No server yet? Calrolia sets one up on a NAS or any computer that stays on. " +
            "Your films stay where they are."

    /**
     * PC shell only: it adds this PC as a place to run the server. newServerHint returns this same
     * text on that shell.
     */
    const val NEW_SERVER_HINT_PC =
        "No server yet? Calrolia sets one up on this PC, a NAS, or any computer that stays on. " +
            "Your films stay where they are."

    /**
     * The PC shell also offers this PC as the server; every other shell names a NAS or
     * any computer that stays on.
     */
    fun newServerHint(shell: SetupShell): String = if (shell == SetupShell.PC) {
        "No server yet? Calrolia sets one up on this PC, a NAS, or any computer that stays on. " +
            "Your films stay where they are."
    } else {
        "No server yet? Calrolia sets one up on a NAS or any computer that stays on. " +
            "Your films stay where they are."
    }
}
