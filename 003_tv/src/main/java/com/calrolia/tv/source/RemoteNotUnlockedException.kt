package com.calrolia.tv.source

/**
 * The away-from-home connection was not allowed to form because this account does not have the unlock.
 */
class RemoteNotUnlockedException : NoConnectionException(
    "Watching away from home needs the one-time unlock, and this account does not have it right now. " +
        "Open Settings, under Away from home, to unlock it.",
)
