@file:JvmName("MediaSourceErrorKt")

package com.calrolia.tv.source

/** Fallback message when remote watching has not been unlocked. */
const val REMOTE_NOT_UNLOCKED =
    "Watching away from home needs the one-time unlock, and this account does not have it right now. " +
        "Open Settings, under Away from home, to unlock it."

/** Fallback message when remote setup needs the administrator sign-in. */
const val ADMIN_SIGN_IN_NEEDED =
    "Watch-from-anywhere setup needs the administrator sign-in for your server. " +
        "In Settings, choose Change server, sign in with your server's admin account, then try again."

/** Fallback message when removing the remote account needs the administrator sign-in. */
const val ADMIN_SIGN_IN_NEEDED_TO_REMOVE =
    "Removing the Calrolia remote account needs the administrator sign-in for your server. " +
        "In Settings, choose Change server, sign in with your server's admin account, then try again."
