/*
 * Wraps step's open as a function, bound to this step instance.
 */
package com.calrolia.tv.settings

private fun openStepRef37_2(step: InlineStep): () -> Unit = step::open
