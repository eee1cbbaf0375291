/*
 * Wraps one InlineStep as a no-argument function whose each call runs its close().
 */
package com.calrolia.tv.settings

private class CloseInlineStep40_4_5_1(
    private val step: InlineStep,
) : () -> Unit {
    override fun invoke() = step.close()
}
