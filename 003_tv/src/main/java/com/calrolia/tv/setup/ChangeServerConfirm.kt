package com.calrolia.tv.setup

/**
 * A confirmation that can be refused, shown before setup is reopened to change server.
 *
 * The prompt says what stays put. The action is 'Open setup', not 'Change server': nothing changes until setup is
 * finished, and backing out of it changes nothing either.
 */
object ChangeServerConfirm {
    const val TITLE = "Change your server?"
    /**
     * The promise here holds only while reopening setup leaves the stored server untouched until
     * setup finishes.
     */
    const val BODY =
        "This reopens setup so you can pick a server and sign in. Nothing changes until you finish - back out " +
            "and the server you have now is still the one you have."
    const val ACTION = "Open setup"
    const val CANCEL = "Cancel"
}
