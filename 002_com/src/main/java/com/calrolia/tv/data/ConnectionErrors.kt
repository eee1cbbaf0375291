package com.calrolia.tv.data

import org.jellyfin.sdk.api.client.exception.InvalidStatusException

private const val STALE_SESSION = "Calrolia lost its connection to your server. Pull down to reconnect."
private const val SERVER_ERROR = "Your server had a problem answering. Pull down to try again in a moment."
private const val UNREACHABLE = "Couldn't reach your server. Check that it's on, then pull down to try again."

private const val SIGN_IN_REJECTED = "That username or password didn't match. Check them and try again."
private const val SIGN_IN_SERVER_ERROR = "Your server had a problem answering. It may still be starting up - try again in a moment."
private const val SIGN_IN_UNREACHABLE = "Couldn't reach your server, so your sign-in wasn't checked. Make sure it's on, then try again."
private const val SIGN_IN_UNEXPECTED = "Signed in, but something went wrong finishing setup on this device."

/**
 * Turns a connection failure into one calm sentence: signed-out sessions
 * (401/403), the server's own faults (5xx), and everything else treated as
 * the server not being reachable.
 */
fun connectionErrorMessage(t: Throwable): String = when {
    t is InvalidStatusException && (t.status == 401 || t.status == 403) -> STALE_SESSION
    t is InvalidStatusException && t.status in 500..599 -> SERVER_ERROR
    else -> UNREACHABLE
}

// ── Sign-in failures ─────────────────────────────────────────────────────────
//
// Sign-in failures are classified separately so a rejected login isn't
// reported as an unreachable server.

/** Prints the full exception to the console, then reduces it to one
 *  sentence for the sign-in screen. */
fun signInErrorMessage(t: Throwable): String {
    // The console gets the full trace because the screen only shows one sentence.
    println("calrolia sign-in failure:\n" + t.stackTraceToString())
    return signInClassified(t)
}

private fun signInClassified(t: Throwable): String = when {
    // The same 401/403 that means a stale session in connectionErrorMessage means rejected
    // credentials here.
    t is InvalidStatusException && (t.status == 401 || t.status == 403) ->
        SIGN_IN_REJECTED
    t is InvalidStatusException && t.status in 500..599 ->
        SIGN_IN_SERVER_ERROR
    // Any other status, such as 404, is still shown as unreachable, with no detail appended.
    t is InvalidStatusException ->
        SIGN_IN_UNREACHABLE
    looksLikeTransport(t) ->
        SIGN_IN_UNREACHABLE + detailOf(t)
    else ->
        // Not a status error and not a network failure: something failed
        // locally after the server answered.
        SIGN_IN_UNEXPECTED + detailOf(t)
}

/** The exception chain hints at the network — class names and messages
 *  along the cause chain (up to five levels), lowercased. */
private fun looksLikeTransport(t: Throwable): Boolean {
    val text = buildString {
        var cur: Throwable? = t
        var depth = 0
        while (cur != null && depth < 5) {
            append(cur::class.simpleName).append(' ').append(cur.message).append(' ')
            // A cause pointing to itself ends the walk, and the five-level cap also bounds longer
            // cycles.
            cur = cur.cause.takeIf { it !== cur }
            depth++
        }
    }.lowercase()
    // These are plain substring tests on the lowercased text, so "closed" or "socket" anywhere in
    // a class name or message counts.
    return listOf(
        "connect", "timeout", "timed out", "unreachable", "unknownhost",
        "no route", "socket", "network", "refused", "closed",
        "handshake", "ssl", "tls", "econn",
    ).any(text::contains)
}

/** " (Type: message)" for the deepest exception in the cause chain (up to
 *  five levels), cut to 160 characters, so a sign-in failure reports what
 *  actually went wrong. */
private fun detailOf(t: Throwable): String {
    var cur = t
    var depth = 0
    while (cur.cause != null && cur.cause !== cur && depth < 5) {
        cur = cur.cause!!
        depth++
    }
    val name = cur::class.simpleName ?: "error"
    val msg = cur.message?.trim().orEmpty()
    // The cut applies before the closing parenthesis, so a 300-character message yields 2 + 160 +
    // 1 = 163 characters.
    return " (" + (if (msg.isEmpty()) name else "$name: $msg").take(160) + ")"
}
