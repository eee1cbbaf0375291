/*
 * Wraps one InlineStep as a no-argument function whose each call runs its open().
 */
package com.calrolia.tv.settings

private class OpenInlineStep34_5_1(
    private val step: InlineStep,
) : () -> Unit {
    override fun invoke() = step.open()
}
