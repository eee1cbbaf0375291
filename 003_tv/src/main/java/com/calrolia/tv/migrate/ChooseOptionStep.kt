package com.calrolia.tv.migrate

import kotlinx.coroutines.CoroutineScope

/** Select [option] as the server to import from. */
class ChooseOptionStep(
    private val controller: MigrationController,
    private val option: ImportServerOption,
) {
    /**
     * Operator invoke lets callers write step(scope), always choosing the option fixed at
     * construction.
     */
    suspend operator fun invoke(scope: CoroutineScope) = controller.choose(option)
}
