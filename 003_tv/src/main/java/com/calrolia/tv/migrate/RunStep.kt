/*
 * Wraps MigrationController.run in a suspendable step; invoking it returns whatever run returns.
 */
package com.calrolia.tv.migrate

import kotlinx.coroutines.CoroutineScope

/** Run the migration. */
class RunStep(private val controller: MigrationController) {
    suspend operator fun invoke(scope: CoroutineScope) = controller.run()
}
