package com.calrolia.tv.setup

/**
 * Copy for the two ways off the current server: change to another one (setup reopens) and forget this one
 * (the device is signed out and the address cleared).
 */
object ChangeServerCopy {
    const val CHANGE_ROW = "Change server"

    /**
     * Another way to stay on the current server, worded apart from the forget prompt's cancel
     * choice.
     */
    const val KEEP_THIS_SERVER = "Keep the server I have"

    const val FORGET_ROW = "Forget this server"

    /** Subtitle under the forget row. */
    const val FORGET_HINT = "Signs this device out and clears the address"

    /** What forgetting does, and just as importantly what it leaves alone. */
    const val FORGET_BODY =
        "Forget this server on this device? Calrolia will not know where your library is until you set it up " +
            "again, and you will need to sign in. Your films, your libraries, and what everybody has watched all " +
            "stay exactly where they are, on the server."

    /**
     * Phrased as agreement so it answers the question FORGET_BODY asks.
     */
    const val FORGET_ACTION = "Yes, forget it"

    /** The choice that keeps the current server. */
    const val FORGET_CANCEL = "Keep my server"
}
