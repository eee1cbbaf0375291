/*
 * Captures the given step now, so invoking the result closes that step.
 */
package com.calrolia.tv.settings

private fun closeStepRef32_5(step: InlineStep): () -> Unit = step::close
