/*
 * Closes the held inline step each time the instance is invoked.
 */
package com.calrolia.tv.settings

internal class CloseInlineStep(
    private val step: InlineStep,
) {
    operator fun invoke() = step.close()
}
