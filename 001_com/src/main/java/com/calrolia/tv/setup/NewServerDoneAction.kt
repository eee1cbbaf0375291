/*
 * Holds the new-server state and finish callback, and runs onNewServerDone when invoked.
 */
package com.calrolia.tv.setup

private class NewServerDoneAction(
    private val newServer: NewServerState,
    private val onFinished: () -> Unit,
) : () -> Unit {
    override fun invoke() = onNewServerDone(newServer, onFinished)
}
