/*
 * Invoking this closes the held inline step, returning whatever close returns.
 */
package com.calrolia.tv.settings

internal class CloseInlineStepAgain(
    private val step: InlineStep,
) {
    operator fun invoke() = step.close()
}
