/*
 * Maps failures from the Emby source to messages a person can act on. Exception types are checked
 * in order, so the first match wins. Server errors are split by HTTP status. The ErrorRecovery
 * passed in supplies the closing try-again text for the unreachable, stale-session and
 * server-error cases.
 */
package com.calrolia.tv.source.emby

import com.calrolia.tv.source.ErrorRecovery
import com.calrolia.tv.source.RemoteNotUnlockedException

/** Turns a throwable from the Emby source into a short sentence a person can act on. */
internal fun connectionErrorMessage(t: Throwable, recovery: ErrorRecovery): String = when (t) {
    is RemoteNotUnlockedException ->
        "Watching away from home needs the one-time unlock, and this account does not have " +
            "it right now. Open Settings, under Away from home, to unlock it."
    is EmbyRemoteUnavailableException -> t.message?.takeIf { it.isNotBlank() } ?: NOT_SET_UP
    is NoEmbyConnectionException -> NOT_SET_UP
    is EmbyServerException -> when (t.status) {
        // A 401 or 403 gives the reconnect message; any other status outside 500..599, such as
        // 404, is reported as unreachable.
        401, 403 -> staleSession(recovery)
        else -> if (t.status in 500..599) serverError(recovery) else unreachable(recovery)
    }
    else -> unreachable(recovery)
}

private fun unreachable(recovery: ErrorRecovery): String =
    "Couldn't reach your server. Check that it's on. ${recovery.tryAgain}"

/** The server answered 401 or 403, so the saved session needs renewing. */
private fun staleSession(recovery: ErrorRecovery): String =
    "Calrolia lost its connection to your server and needs to reconnect. ${recovery.tryAgain}"

private fun serverError(recovery: ErrorRecovery): String =
    "Your server had a problem answering. It may still be starting up. ${recovery.tryAgain}"

/**
 * Also used when an EmbyRemoteUnavailableException carries a null or blank message.
 */
private const val NOT_SET_UP =
    "Calrolia isn't connected to a server yet. Run setup to choose one."
