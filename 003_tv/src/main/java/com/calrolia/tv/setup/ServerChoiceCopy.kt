/*
 * Fixed on-screen wording for the server step: account lookup in progress, picking among servers,
 * none answering, and typing an address directly.
 */
package com.calrolia.tv.setup

/** Words for the server step's states. */
object ServerChoiceCopy {
    const val RESOLVING = "Looking for the servers on your account..."
    const val PICK = "Pick the server this device should use."
    const val NONE = "None of the servers on your account answered on this network. Enter an address below."
    const val DIRECT = "Enter your server's address."
}
