package com.calrolia.tv.remote

import com.calrolia.tv.source.BackendKind

/**
 * The "How Calrolia uses your server" notes for Watch from anywhere.
 */
object RemoteSetupGuidance {
    /** What account Calrolia adds and that turning the feature off removes it. */
    const val OWN_ACCOUNT: String =
        "Calrolia adds one account of its own to your server and uses only that account when you are away. " +
            "It is not an owner, your own sign-in stays yours, and turning watch from anywhere off removes it."

    /** Hiding a library from an account's lists is not a lock. */
    const val HIDING_IS_NOT_LOCKING: String =
        "Your server can keep a library out of an account's lists, but that is a tidier list rather than a lock on the files. " +
            "Calrolia does not offer a per-library choice here for that reason."

    /** Advice to give every user their own password-protected account. */
    const val ONE_ACCOUNT_EACH: String =
        "Give everyone who uses your server their own account with a password. " +
            "Watching from away puts your server's own sign-in page on the internet, and those passwords are what keep other people out."

    const val HEADING: String = "How Calrolia uses your server"

    /** The notes that apply to this server family. */
    fun notesFor(kind: BackendKind): List<String> = when (kind) {
        // Notes are returned in this order, ownership first and password advice last.
        BackendKind.EMBY -> listOf(OWN_ACCOUNT, HIDING_IS_NOT_LOCKING, ONE_ACCOUNT_EACH)
        // These families currently get no notes, so callers receive an empty list.
        BackendKind.JELLYFIN, BackendKind.PLEX -> emptyList()
    }
}
