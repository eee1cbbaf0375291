/*
 * Wraps MigrationController.recheck in a suspendable step, so calling the step object runs the
 * re-check.
 */
package com.calrolia.tv.migrate

import kotlinx.coroutines.CoroutineScope

/** Re-check the servers. */
class RecheckStep(private val controller: MigrationController) {
    suspend operator fun invoke(scope: CoroutineScope) = controller.recheck()
}
