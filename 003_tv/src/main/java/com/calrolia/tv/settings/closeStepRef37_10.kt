/*
 * Returns close bound to the given step, so callers need no step.
 */
package com.calrolia.tv.settings

private fun closeStepRef37_10(step: InlineStep): () -> Unit = step::close
