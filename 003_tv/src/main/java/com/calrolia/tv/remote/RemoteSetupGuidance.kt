package com.calrolia.tv.remote

import com.calrolia.tv.source.BackendKind

/**
 * What Calrolia tells the family it does with their server.
 *
 * Each statement is a complete sentence on its own, kept one item per
 * statement.
 */
object RemoteSetupGuidance {

    const val OWN_ACCOUNT =
        "Calrolia adds one account of its own to your server and uses only that " +
            "account when you are away. It is not an administrator, your own " +
            "sign-in stays yours, and turning watch from anywhere off removes it."

    const val HIDING_IS_NOT_LOCKING =
        "Your server can keep a library out of an account's lists, but that is " +
            "a tidier list rather than a lock on the files. Calrolia does not " +
            "offer a per-library choice here for that reason."

    const val ONE_ACCOUNT_EACH =
        "Give everyone who uses your server their own account with a password. " +
            "Watching from away puts your server's own sign-in page on the " +
            "internet, and those passwords are what keep other people out."

    /** The ordered statements for [kind]; empty where none apply. */
    fun notesFor(kind: BackendKind): List<String> = when (kind) {
        // Listed in display order: the account Calrolia adds, then why no per-library choice is
        // offered, then why each person needs a password.
        BackendKind.EMBY -> listOf(OWN_ACCOUNT, HIDING_IS_NOT_LOCKING, ONE_ACCOUNT_EACH)
        // With no else branch, a new BackendKind stops compiling until it is given its own notes
        // here.
        BackendKind.JELLYFIN, BackendKind.PLEX -> emptyList()
    }

    const val HEADING = "How Calrolia uses your server"
}
