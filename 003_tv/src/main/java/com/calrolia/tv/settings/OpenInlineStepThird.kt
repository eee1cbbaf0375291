/*
 * Opens the held inline step; invoking it returns whatever open returns.
 */
package com.calrolia.tv.settings

internal class OpenInlineStepThird(
    private val step: InlineStep,
) {
    operator fun invoke() = step.open()
}
