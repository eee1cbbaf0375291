/*
 * Returns open bound to the given step, so callers need no step.
 */
package com.calrolia.tv.settings

private fun openStepRef37_5(step: InlineStep): () -> Unit = step::open
