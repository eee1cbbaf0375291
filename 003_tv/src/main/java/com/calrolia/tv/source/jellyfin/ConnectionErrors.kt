package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.redactedOrEmpty
import com.calrolia.tv.source.ErrorRecovery
import com.calrolia.tv.source.RemoteNotUnlockedException

import org.jellyfin.sdk.api.client.exception.InvalidStatusException

/**
 * The friendly line for a home-connection failure.
 *
 * A stale sign-in (401/403) is told **apart** from an unreachable server. Each message ends with
 * the same short [ErrorRecovery.tryAgain] tail.
 */
fun connectionErrorMessage(t: Throwable, recovery: ErrorRecovery): String =
    when {
        // Checked before any status case: it is not a variant of any of them.
        t is RemoteNotUnlockedException -> REMOTE_NOT_UNLOCKED
        // 401 and 403 both mean the saved sign-in no longer works, not that the server is down.
        t is InvalidStatusException && (t.status == 401 || t.status == 403) -> staleSession(recovery)
        t is InvalidStatusException && t.status == 413 ->
            "That was more than your server will read in one go, so nothing was changed. " +
                "Try it in smaller pieces. ${recovery.tryAgain}"
        // Any 5xx, 500 to 599 inclusive. Other statuses, such as 404, fall through to the
        // unreachable line.
        t is InvalidStatusException && t.status in 500..599 -> serverError(recovery)
        else -> unreachable(recovery)
    }

private const val REMOTE_NOT_UNLOCKED =
    "Watching away from home needs the one-time unlock, and this account " +
        "does not have it right now. Open Settings, under Away from home, to unlock it."

private fun staleSession(recovery: ErrorRecovery) =
    "Calrolia lost its connection to your server and needs to reconnect. ${recovery.tryAgain}"

private fun serverError(recovery: ErrorRecovery) =
    "Your server had a problem answering. It may still be starting up. ${recovery.tryAgain}"

private fun unreachable(recovery: ErrorRecovery) =
    "Couldn't reach your server. Check that it's on. ${recovery.tryAgain}"

/**
 * The friendly line for the result of trying to sign in.
 *
 * What was tried is also written to the log with credentials and addresses scrubbed.
 */
fun signInErrorMessage(t: Throwable): String {
    // Not the friendly line - the whole failure, scrubbed, for a person sharing a report.
    println(redactedOrEmpty("calrolia sign-in failure:\n${t.stackTraceToString()}"))
    // The log line is written for every failure, before it is classified.
    return signInClassified(t)
}

private fun signInClassified(t: Throwable): String = when {
    // Only HTTP failures carry a status. The order matters because the last status case catches
    // any status not listed above it.
    t is InvalidStatusException && (t.status == 401 || t.status == 403) -> SIGN_IN_REJECTED
    t is InvalidStatusException && t.status in 500..599 -> SIGN_IN_SERVER_ERROR
    t is InvalidStatusException && t.status == 413 -> SIGN_IN_TOO_LARGE
    // The server answered, but not with any of the statuses above.
    t is InvalidStatusException -> SIGN_IN_UNREACHABLE
    // No HTTP status at all: classified on what the exception says.
    looksLikeTransport(t) ->
        "$SIGN_IN_UNREACHABLE${detailOf(t)}"
    else -> "$SIGN_IN_UNEXPECTED${detailOf(t)}"
}

/**
 * Whether this error is what an unreachable server looks like, judged by class name and message,
 * walking the cause chain.
 */
private fun looksLikeTransport(t: Throwable): Boolean {
    // Text from up to five links of the chain, lowercased. For example, "SocketTimeoutException"
    // yields "sockettimeoutexception", which matches "socket" and "timeout".
    val text = buildString {
        var cur: Throwable? = t
        var depth = 0
        // the bound guards a cause cycle, which would otherwise spin here forever
        while (cur != null && depth < 5) {
            append(cur::class.simpleName).append(' ').append(cur.message).append(' ')
            // A cause that points to itself ends the walk at once. Longer cycles are stopped by
            // the depth bound.
            cur = cur.cause.takeIf { it !== cur }
            depth++
        }
    }.lowercase()
    // These are substring matches, so "closed" also hits "ClosedChannelException".
    return listOf(
        "connect", "timeout", "timed out", "unreachable", "unknownhost", "no route",
        "socket", "network", "refused", "closed", "handshake", "ssl", "tls", "econn",
    ).any(text::contains)
}

/** The bottom of the cause chain, as `Class: message`, scrubbed. */
private fun detailOf(t: Throwable): String {
    var cur = t
    var depth = 0
    // Takes at most five steps down the chain. If A was caused by B, which was caused by C, the
    // result describes C.
    while (cur.cause != null && cur.cause !== cur && depth < 5) {
        cur = cur.cause!!
        depth++
    }
    val name = cur::class.simpleName ?: "error"
    val msg = cur.message?.trim().orEmpty()
    // An empty or blank message leaves just the class name, such as "IOException".
    val detail = redactedOrEmpty(if (msg.isEmpty()) name else "$name: $msg")
    // Capped at 160 characters after scrubbing. The leading space is there because this is
    // appended directly after a sentence.
    return " (${detail.take(160)})"
}

private const val SIGN_IN_REJECTED =
    "That username or password didn't match. Check them and try again."

private const val SIGN_IN_SERVER_ERROR =
    "Your server had a problem answering. It may still be starting up - try again in a moment."

private const val SIGN_IN_TOO_LARGE =
    "Your server wouldn't read that sign-in, so it wasn't checked and nothing was changed. Try again."

private const val SIGN_IN_UNREACHABLE =
    "Couldn't reach your server, so your sign-in wasn't checked. Make sure it's on, then try again."

private const val SIGN_IN_UNEXPECTED =
    "Signed in, but something went wrong finishing setup on this device."
