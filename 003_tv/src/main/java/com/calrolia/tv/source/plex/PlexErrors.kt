package com.calrolia.tv.source.plex

import com.calrolia.tv.source.ErrorRecovery

/**
 * Returned as is: unlike the other messages, it gets no recovery hint appended.
 */
private const val NOT_SET_UP = "Calrolia isn't connected to a server yet. Run setup to choose one."

/**
 * Maps a connect/load failure to a plain-language sentence for the user.
 *
 * Always says what happened and what to do next — never a raw stack trace or HTTP code. The
 * [NoPlexConnectionException] case is the "not connected yet" state; everything else is
 * a problem to report, followed by the [recovery] hint.
 */
fun connectionErrorMessage(t: Throwable, recovery: ErrorRecovery): String = when (t) {
    is NoPlexConnectionException -> NOT_SET_UP
    is PlexServerException -> when (t.status) {
        // Auth rejections read as a lost session; any other status outside 500..599, such as 404,
        // falls through to the unreachable message.
        401, 403 -> staleSession(recovery)
        in 500..599 -> serverError(recovery)
        else -> unreachable(recovery)
    }
    else -> unreachable(recovery)
}

private fun staleSession(recovery: ErrorRecovery): String =
    "Calrolia lost its connection to your server and needs to reconnect. " + recovery.tryAgain

private fun serverError(recovery: ErrorRecovery): String =
    "Your server had a problem answering. It may still be starting up. " + recovery.tryAgain

private fun unreachable(recovery: ErrorRecovery): String =
    "Couldn't reach your server. Check that it's on. " + recovery.tryAgain
