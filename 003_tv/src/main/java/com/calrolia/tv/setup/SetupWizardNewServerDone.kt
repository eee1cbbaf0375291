package com.calrolia.tv.setup

/**
 * The new-server completion action as a function value; forwards to [onNewServerDone].
 */
class SetupWizardNewServerDone(
    private val newServer: NewServerState,
    private val onFinished: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Only newServer and onFinished are passed; this action never holds the step holder.
        onNewServerDone(newServer, onFinished)
    }
}
