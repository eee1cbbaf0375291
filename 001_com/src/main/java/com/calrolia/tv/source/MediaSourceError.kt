package com.calrolia.tv.source

/**
 * Shown when away-from-home playback is asked for but this account does not have the unlock.
 */
const val REMOTE_NOT_UNLOCKED =
    "Watching away from home needs the one-time unlock, and this account does not have it right now. " +
        "Open Settings, under Away from home, to unlock it."

/**
 * Shown when Watch-from-anywhere setup needs an owner sign-in for the server. It names where to
 * change the sign-in and ends on "try again".
 */
const val ADMIN_SIGN_IN_NEEDED =
    "Watch-from-anywhere setup needs the owner sign-in for your server. " +
        "In Settings, choose Change server, sign in with your server's owner account, then try again."

/**
 * Shown when removing what was added to the server for Watch from anywhere needs an owner
 * sign-in for the server.
 */
const val ADMIN_SIGN_IN_NEEDED_TO_REMOVE =
    "Removing what Calrolia added to your server for Watch from anywhere needs the owner sign-in " +
        "for your server. In Settings, choose Change server, sign in with your server's owner " +
        "account, then try again."
