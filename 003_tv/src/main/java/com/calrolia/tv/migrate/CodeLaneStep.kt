/*
 * Wraps MigrationController.startCodeLane in a suspendable step object that is called like a
 * function through invoke.
 */
package com.calrolia.tv.migrate

import kotlinx.coroutines.CoroutineScope

/** Start the code lane. */
class CodeLaneStep(private val controller: MigrationController) {
    suspend operator fun invoke(scope: CoroutineScope) = controller.startCodeLane()
}
