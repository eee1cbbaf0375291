/*
 * Opens the held inline step each time the instance is invoked.
 */
package com.calrolia.tv.settings

internal class OpenInlineStep(
    private val step: InlineStep,
) {
    operator fun invoke() = step.open()
}
