package com.calrolia.tv.migrate

import kotlinx.coroutines.CoroutineScope

/** Connect with the entered address. */
class ConnectStep(private val controller: MigrationController) {
    /**
     * Operator invoke lets callers write step(scope); the result type follows connectWithAddress.
     */
    suspend operator fun invoke(scope: CoroutineScope) = controller.connectWithAddress()
}
