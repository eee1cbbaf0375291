package com.calrolia.tv.source

/**
 * The recovery sentence a user-facing error message ends with, naming the
 * action that lets the user try again.
 */
enum class ErrorRecovery(internal val tryAgain: String) {
    /**
     * Each text is a complete sentence with its own period, meant to end a message.
     */
    PullToRefresh("Pull down to try again."),

    RetryRow("Choose Retry to try again."),

    ReconnectRow("Choose Reconnect to try again."),

    Reopen("Go back and open it again in a moment."),
}
